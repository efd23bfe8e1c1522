/*
 * A two-level checkable list of junk: each group is a MultiCheckJunkTypeItem whose children are
 * BaseJunkInfo entries. The checked state shown comes from each entry's selected flag, not from
 * the library's check tracking, which is why updateChildrenCheckState is empty. A tap on a child
 * updates that entry and refreshes its group header; a tap on a header updates every child and
 * refreshes the visible child rows. Each change posts an Option on the default EventBus.
 */
package com.teltator.cleaner.app.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.awful.silence.R;
import com.teltator.cleaner.app.adapters.items.MultiCheckJunkTypeItem;
import com.teltator.cleaner.app.adapters.viewholders.JunkTypeViewHolder;
import com.teltator.cleaner.app.adapters.viewholders.JunkViewHolder;
import com.teltator.cleaner.models.junks.type.BaseJunkInfo;
import com.teltator.cleaner.utils.SizeFormatter;
import com.teltator.cleaner.values.Option;
import com.thoughtbot.expandablecheckrecyclerview.CheckableChildRecyclerViewAdapter;
import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;
import com.thoughtbot.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder;
import com.thoughtbot.expandablerecyclerview.listeners.GroupExpandCollapseListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

import org.litepal.LitePalApplication;

public class JunkListAdapter extends CheckableChildRecyclerViewAdapter {

    /**
     * Every group must be a MultiCheckJunkTypeItem, since the listeners and bindGroupView cast to
     * it.
     */
    public JunkListAdapter(List<? extends CheckedExpandableGroup> groups) {
        super(groups);

        // These callbacks set and clear MultiCheckJunkTypeItem.expanded. bindGroupView reads that
        // flag to decide whether child rows need refreshing.
        this.setOnGroupExpandCollapseListener(new GroupExpandCollapseListener() {
            @Override
            public void onGroupExpanded(ExpandableGroup group) {
                ((MultiCheckJunkTypeItem) group).expanded = true;

            }

            @Override
            public void onGroupCollapsed(ExpandableGroup group) {
                ((MultiCheckJunkTypeItem) group).expanded = false;

            }
        });
    }

    @Override
    public void onBindCheckChildViewHolder(CheckableChildViewHolder holder, int flatPosition, CheckedExpandableGroup group,
                                           int childIndex) {
        // The casts rely on createChildViewHolder and createGroupViewHolder building exactly these
        // holder types.
        bindChildView((JunkViewHolder) holder, flatPosition, group, childIndex);
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int flatPosition, ExpandableGroup group) {
        bindGroupView((JunkTypeViewHolder) holder, flatPosition, group);
    }

    @Override
    public CheckableChildViewHolder onCreateCheckChildViewHolder(ViewGroup parent, int viewType) {
        return createChildViewHolder(parent, viewType);
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    public JunkViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.junk_item, parent, false);
        return new JunkViewHolder(view);
    }

    public void bindChildView(final JunkViewHolder holder, final int flatPosition, CheckedExpandableGroup group,
                              final int childIndex) {

        // Group items must be BaseJunkInfo; the checkbox is set from the entry's selected flag on
        // every bind, so recycled rows show the right state.
        final BaseJunkInfo junkInfo = (BaseJunkInfo) group.getItems().get(childIndex);

        junkInfo.loadIcon(holder.junkIcon);
        holder.junkName.setText(junkInfo.getName());
        holder.junkSize.setText(SizeFormatter.format(junkInfo.getSize()));

        holder.checkbox.setChecked(junkInfo.isSelected());
        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("COCO", "flatPosition:" + flatPosition + ", childIndex:" + childIndex);
                // The listener runs after the checkbox has toggled, so isChecked already holds the
                // new state.
                junkInfo.setSelected(holder.checkbox.isChecked());
                // Refreshes the group header so its all-selected box and totals follow the child.
                // Header position is the row's flat position now (groups above may have opened or
                // closed since the bind) minus the child index minus 1. Example: the child with
                // index 2 at flat 6 gives header 3.
                notifyItemChanged(holder.getAdapterPosition() - childIndex - 1, new Object());
                org.greenrobot.eventbus.EventBus.getDefault().post(new Option());
            }
        });
        // A tap on the row counts as a tap on its checkbox, so the junk follows it too.
        holder.itemView.setOnClickListener(v -> holder.checkbox.performClick());
    }

    public JunkTypeViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.junk_type_item, parent, false);
        return new JunkTypeViewHolder(view);
    }

    public void bindGroupView(final JunkTypeViewHolder holder, final int flatPosition, final ExpandableGroup group) {
        // The header's checkbox shows isAllSelected, recomputed from the children on each bind.
        // This is why a child tap refreshes the header.
        final MultiCheckJunkTypeItem item = (MultiCheckJunkTypeItem) group;
        holder.junkTypeName.setText(item.getTitle());
        holder.junkCount.setText(holder.itemView.getContext().getString(R.string.group_children_num, item.getItemCount()));
        holder.totalSize.setText(SizeFormatter.format(item.getTotalSize()));
        holder.checkbox.setChecked(item.isAllSelected());
        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every child takes the header checkbox's new state, whether or not the group is
                // expanded.
                for (BaseJunkInfo junkInfo : item.junkInfos) {
                    junkInfo.setSelected(holder.checkbox.isChecked());
                }
                // Child rows are refreshed only while expanded is set, from the header's flat
                // position now. Example: a header at 3 with 4 children refreshes flat positions 4
                // to 7.
                if (item.expanded) {
                    notifyItemRangeChanged(holder.getAdapterPosition() + 1, item.getItemCount(), new Object());
                }
                org.greenrobot.eventbus.EventBus.getDefault().post(new Option());
            }
        });
    }

    @Override
    public void updateChildrenCheckState(final int flatPosition, final int childIndex) {

    }
}
