/*
 * Holds no state; nothing is declared except a no-argument constructor.
 */
package com.teltator.cleaner.values;

public class Marker {

	public Marker() {
		super();

	}

}
