// Stands in for com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup
// (thoughtbot expandable-check-recyclerview, not served).
package com.thoughtbot.expandablecheckrecyclerview.models;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

/**
 * An expandable group that keeps one check flag per child.
 */
public abstract class CheckedExpandableGroup extends ExpandableGroup {

    public boolean[] selectedChildren;

    public CheckedExpandableGroup(String title, List items) {
        super(title, items);
        selectedChildren = new boolean[items.size()];
    }

    public void checkChild(int childIndex) {
        selectedChildren[childIndex] = true;
    }

    public void unCheckChild(int childIndex) {
        selectedChildren[childIndex] = false;
    }

    public boolean isChildChecked(int childIndex) {
        return selectedChildren[childIndex];
    }

    /**
     * Applies a click on a child: how it changes the flags depends on the kind of group.
     */
    public abstract void onChildClicked(int childIndex, boolean checked);
}
