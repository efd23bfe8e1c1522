/*
 * Fieldless class; creating one runs only the Object constructor.
 */
package com.teltator.cleaner.values;

public class Option {

	public Option() {
		super();

	}

}
