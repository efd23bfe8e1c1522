/*
 * Carries no values; its single member is a plain constructor.
 */
package com.teltator.cleaner.values;

public class Token {

	public Token() {
		super();

	}

}
