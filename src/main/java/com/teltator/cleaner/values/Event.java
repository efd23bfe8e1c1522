/*
 * Carries no data; instances differ from each other only by identity.
 */
package com.teltator.cleaner.values;

public class Event {

	public Event() {
		super();

	}

}
