/*
 * A group header row for one junk type, with name, count, total size and check box views. Its
 * arrow turns when the expandable library expands or collapses the group, and each turn is a fresh
 * animation that stays at its end angle.
 */
package com.teltator.cleaner.app.adapters.viewholders;

import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

public class JunkTypeViewHolder extends GroupViewHolder {
    public final ImageView arrow;
    public final TextView junkTypeName;
    public final TextView junkCount;
    public final TextView totalSize;
    public final AppCompatCheckBox checkbox;

    public JunkTypeViewHolder(View itemView) {
        super(itemView);
        arrow = itemView.findViewById(R.id.arrow);
        junkTypeName = itemView.findViewById(R.id.junkTypeName);
        junkCount = itemView.findViewById(R.id.junkCount);
        totalSize = itemView.findViewById(R.id.totalSize);
        checkbox = itemView.findViewById(R.id.checkbox);
    }

    /**
     * Overrides expand() from GroupViewHolder and runs the 360 to 180 degree arrow turn.
     */
    @Override
    public void expand() {
        animateArrowDown();
    }

    /**
     * Overrides collapse() from GroupViewHolder and runs the reverse turn.
     */
    @Override
    public void collapse() {
        animateArrowUp();
    }

    private void animateArrowDown() {
        // Turns from 360 to 180 degrees around the arrow's center, at 0.5 of its own width and
        // height, so the arrow ends upside down from its drawn orientation.
        RotateAnimation rotate = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation
                .RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        // Fill-after keeps the final angle once the 300 ms run ends; without it the arrow snaps
        // back to its drawn orientation.
        rotate.setFillAfter(true);
        arrow.setAnimation(rotate);
    }

    private void animateArrowUp() {
        RotateAnimation rotate = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation
                .RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        arrow.setAnimation(rotate);
    }
}
