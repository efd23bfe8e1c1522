/*
 * Immutable pair of strings set at construction; either may be null.
 */
package com.teltator.cleaner.values;

public class StringPair {
	public final String first;
	public final String second;

	public StringPair(String first, String second) {
		super();
		this.first = first;
		this.second = second;
	}

}
