/*
 * Mutable boolean holder whose starting value comes from the constructor.
 */
package com.teltator.cleaner.values;

public class Flag {
	public boolean enabled;

	public Flag(boolean enabled) {
		super();
		this.enabled = enabled;
	}

}
