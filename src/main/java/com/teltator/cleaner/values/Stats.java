package com.teltator.cleaner.values;

/**
 * Holds no statistics; it is equal only to itself.
 */
public class Stats extends Object {

	public Stats() {
		super();

	}

}
