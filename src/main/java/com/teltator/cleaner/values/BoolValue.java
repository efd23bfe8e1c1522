/*
 * Mutable holder for a single boolean, false until assigned.
 */
package com.teltator.cleaner.values;

public class BoolValue {
	public boolean enabled;

	public BoolValue() {
		super();
	}

}
