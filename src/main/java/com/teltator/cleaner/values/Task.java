/*
 * Fieldless class whose constructor only delegates to Object.
 */
package com.teltator.cleaner.values;

public class Task {

	public Task() {
		super();

	}

}
