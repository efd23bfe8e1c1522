// Stands in for com.thoughtbot.expandablecheckrecyclerview.listeners.OnChildCheckChangedListener
// (thoughtbot expandable-check-recyclerview, not served).
package com.thoughtbot.expandablecheckrecyclerview.listeners;

import android.view.View;

/**
 * Told when a child row's check state is toggled.
 */
public interface OnChildCheckChangedListener {
    void onChildCheckChanged(View view, boolean checked, int flatPos);
}
