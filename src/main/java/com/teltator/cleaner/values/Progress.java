/*
 * No fields or methods; instances carry nothing beyond their own identity.
 */
package com.teltator.cleaner.values;

public class Progress {

	public Progress() {
		super();

	}

}
