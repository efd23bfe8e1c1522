/*
 * An expandable, multi-check group of junk entries: it hands the items to the library group and
 * keeps its own typed reference to them, used to sum their sizes and to check whether every entry
 * is selected.
 */
package com.teltator.cleaner.app.adapters.items;

import com.teltator.cleaner.models.junks.type.BaseJunkInfo;
import com.thoughtbot.expandablecheckrecyclerview.models.MultiCheckExpandableGroup;

import java.util.List;

public class MultiCheckJunkTypeItem extends MultiCheckExpandableGroup {
    public final List<? extends BaseJunkInfo> junkInfos;

    public boolean expanded = false;

    public MultiCheckJunkTypeItem(String title, List<?
            extends BaseJunkInfo> items) {
        super(title, items);
        junkInfos = items;
    }

    public long getTotalSize() {
        long totalSize = 0L;
        for (BaseJunkInfo info : junkInfos) {
            totalSize += info.getSize();
        }
        return totalSize;
    }

    /**
     * An empty group counts as all selected, since the loop never runs.
     */
    public boolean isAllSelected() {
        for (BaseJunkInfo info : junkInfos) {
            if (!info.isSelected())
                return false;
        }
        return true;
    }
}
