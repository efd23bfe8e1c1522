/*
 * No state or behavior beyond a constructor that calls super.
 */
package com.teltator.cleaner.values;

public class Update {

	public Update() {
		super();

	}

}
