/*
 * Declares a single refresh callback that takes no arguments and returns nothing.
 */
package com.teltator.cleaner.models;

public interface Refreshable {

    void refresh();
}
