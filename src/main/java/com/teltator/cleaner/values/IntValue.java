/*
 * Immutable wrapper for one int, assigned once in the constructor.
 */
package com.teltator.cleaner.values;

public class IntValue {
	public final int value;

	public IntValue(int value) {
		super();
		this.value = value;
	}

}
