// Stands in for com.thoughtbot.expandablecheckrecyclerview.models.MultiCheckExpandableGroup
// (thoughtbot expandable-check-recyclerview, not served).
package com.thoughtbot.expandablecheckrecyclerview.models;

import java.util.List;

/**
 * A group in which any number of children may be checked.
 */
public class MultiCheckExpandableGroup extends CheckedExpandableGroup {

    public MultiCheckExpandableGroup(String title, List items) {
        super(title, items);
    }

    @Override
    public void onChildClicked(int childIndex, boolean checked) {
        if (checked) {
            checkChild(childIndex);
        } else {
            unCheckChild(childIndex);
        }
    }
}
