/*
 * Stateless type whose one member is an empty constructor.
 */
package com.teltator.cleaner.values;

public class Result {

	public Result() {
		super();

	}

}
