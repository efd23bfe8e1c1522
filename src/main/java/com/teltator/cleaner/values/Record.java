/*
 * Declares no state, just a constructor that calls super.
 */
package com.teltator.cleaner.values;

public class Record {

	public Record() {
		super();

	}

}
