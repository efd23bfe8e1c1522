/*
 * Contains no data; its constructor does nothing but call super.
 */
package com.teltator.cleaner.values;

public class Session {

	public Session() {
		super();

	}

}
