/*
 * A plain preference that uses the same value-and-arrow widget layout and captures both views on
 * every bind. It has no setters, so subclasses use the protected fields directly; those fields are
 * null before the first bind.
 */
package com.lzx.lock.databases.prefrence;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.R;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

public class AdvancedPreference extends Preference {
    protected TextView valueView;

    protected ImageView arrowView;

    public AdvancedPreference(Context context, AttributeSet attrs) {
        // Chains through the wider constructors, passing the support library's preferenceStyle
        // attribute as both the default style attribute and the default style resource.
        this(context, attrs, R.attr.preferenceStyle);
    }

    public AdvancedPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, defStyle);
    }

    public AdvancedPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        // The app's R is written out in full because R in this file is imported from the support
        // library.
        setWidgetLayoutResource(com.awful.silence.R.layout.lock_widget_layout_value_arrow);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        valueView = (TextView) holder.itemView.findViewById(com.awful.silence.R.id.value);

        arrowView = (ImageView) holder.itemView.findViewById(com.awful.silence.R.id.arrow);
    }
}
