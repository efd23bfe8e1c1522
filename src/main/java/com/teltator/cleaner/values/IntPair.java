/*
 * Immutable pair of two ints, both set once by the constructor.
 */
package com.teltator.cleaner.values;

public class IntPair {
	public final int first;
	public final int second;

	public IntPair(int first, int second) {
		super();
		this.first = first;
		this.second = second;
	}

}
