/*
 * A list preference that adds a value-and-arrow widget layout to its row and keeps the two views
 * from each bind in fields, so callers can change the shown text and the arrow visibility later
 * through the two setters.
 */
package com.lzx.lock.databases.prefrence;

import com.awful.silence.R;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AdvancedListPreference extends ListPreference {
    protected TextView valueView;

    protected ImageView arrowView;

    public AdvancedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initLayout();
    }

    private void initLayout() {
        setWidgetLayoutResource(R.layout.lock_widget_layout_value_arrow);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        valueView = (TextView) holder.itemView.findViewById(R.id.value);

        arrowView = (ImageView) holder.itemView.findViewById(R.id.arrow);
    }

    public void setValueText(String value) {
        // valueView stays null until onBindViewHolder has run once, so text passed in before the
        // row is bound is dropped, not stored.
        if (valueView != null) {
            valueView.setText(value);
        }
    }

    public void setArrowVisible(boolean visible) {
        if (arrowView != null) {
            arrowView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
