/*
 * A checkable child row for one junk entry, holding its icon, name, size and check box views.
 */
package com.teltator.cleaner.app.adapters.viewholders;

import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;
import com.thoughtbot.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder;

public class JunkViewHolder extends CheckableChildViewHolder {
    public final ImageView junkIcon;
    public final TextView junkName;
    public final TextView junkSize;
    public final AppCompatCheckBox checkbox;

    public JunkViewHolder(View itemView) {
        super(itemView);
        junkIcon = itemView.findViewById(R.id.junkIcon);
        junkName = itemView.findViewById(R.id.junkName);
        junkSize = itemView.findViewById(R.id.junkSize);
        checkbox = itemView.findViewById(R.id.checkbox);
    }

    /**
     * The library reads and sets the check state through this Checkable, so the row's own check
     * box is the one it drives.
     */
    @Override
    public Checkable getCheckable() {
        return checkbox;
    }
}
