package com.teltator.cleaner.models.junks.type;

/**
 * One piece of junk as lists and totals see it.
 */
public interface JunkInfo {
    String getName();

    long getSize();
}
