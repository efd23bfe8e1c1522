/*
 * Holds no state; its one member is a no-argument constructor.
 */
package com.teltator.cleaner.values;

public class CacheKey {

	public CacheKey() {
		super();

	}

}
