/*
 * No fields are declared; instances hold no values at all.
 */
package com.teltator.cleaner.values;

public class Stats {

	public Stats() {
		super();

	}

}
