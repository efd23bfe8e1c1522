package com.lzx.lock.core;

/**
 * Look of the lock screens, set by the Application at start.
 */
public class LockConfig {
    /** Icon shown on the password screen when it guards the lock itself. */
    public static int logoResId;
}
