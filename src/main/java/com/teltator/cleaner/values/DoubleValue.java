/*
 * Immutable wrapper holding one double, fixed at construction time.
 */
package com.teltator.cleaner.values;

public class DoubleValue {
	public final double value;

	public DoubleValue(double value) {
		super();
		this.value = value;
	}

}
