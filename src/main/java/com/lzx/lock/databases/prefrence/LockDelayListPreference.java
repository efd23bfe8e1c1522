/*
 * A lock-delay list row that, on every bind, hides the arrow and shows the delay title stored in
 * LockManager, or "Right Now" if none is saved.
 */
package com.lzx.lock.databases.prefrence;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

import com.lzx.lock.core.LockManager;

public class LockDelayListPreference extends AdvancedListPreference {

    public LockDelayListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // These calls must follow super.onBindViewHolder, which is where the view fields get
        // assigned.
        setArrowVisible(false);
        setValueText(LockManager.getInstance().getString(LockManager.KEY_DELAY_TITLE, "Right Now"));
    }
}
