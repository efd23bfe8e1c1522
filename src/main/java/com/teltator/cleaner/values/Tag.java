/*
 * Declares nothing but a constructor; instances store no data.
 */
package com.teltator.cleaner.values;

public class Tag {

	public Tag() {
		super();

	}

}
