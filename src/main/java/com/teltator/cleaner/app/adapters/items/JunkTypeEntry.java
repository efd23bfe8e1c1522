package com.teltator.cleaner.app.adapters.items;

import com.teltator.cleaner.models.junks.type.JunkType;

/**
 * One junk type row of the scanning list with its title and icon; it starts not scanned.
 */
public class JunkTypeEntry {
    public final JunkType junkType;
    public final int titleResId;
    public final int iconResId;
    public boolean scanned;

    public JunkTypeEntry(JunkType junkType, int titleResId, int iconResId) {
        this.junkType = junkType;
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        scanned = false;
    }
}
