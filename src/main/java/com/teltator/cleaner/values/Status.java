/*
 * Empty of state, with only a default constructor declared.
 */
package com.teltator.cleaner.values;

public class Status {

	public Status() {
		super();

	}

}
