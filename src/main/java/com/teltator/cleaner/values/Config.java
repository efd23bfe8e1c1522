/*
 * Stateless class with no fields and no methods besides its constructor.
 */
package com.teltator.cleaner.values;

public class Config {

	public Config() {
		super();

	}

}
