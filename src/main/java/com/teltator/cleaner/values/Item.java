/*
 * Has no fields; a default constructor is its one declared member.
 */
package com.teltator.cleaner.values;

public class Item {

	public Item() {
		super();

	}

}
