package com.teltator.cleaner.models.core;

/**
 * Days since the junk was last cleaned, for the junk clean reminder.
 */
public class JunkCleanInfo {
    public static long daysSinceClean;
}
