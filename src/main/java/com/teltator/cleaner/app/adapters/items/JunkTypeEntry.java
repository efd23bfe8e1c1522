package com.teltator.cleaner.app.adapters.items;

import com.teltator.cleaner.models.junks.type.JunkType;

/**
 * One junk type row with its position and item count; it starts collapsed.
 */
public class JunkTypeEntry {
    public final JunkType junkType;
    public final int position;
    public final int count;
    public boolean expanded;

    public JunkTypeEntry(JunkType junkType, int position, int count) {
        this.junkType = junkType;
        this.position = position;
        this.count = count;
        expanded = false;
    }
}
