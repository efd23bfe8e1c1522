package com.teltator.cleaner.values;

/**
 * enabled starts false and stays mutable; no constructor sets it.
 */
public class BoolValue extends Object {
	public boolean enabled;

	public BoolValue() {
		super();
	}

}
