/*
 * Lists three fixed entries whose titles come from TITLES; a tap passes the row's current position
 * to open, which starts the settings or about screen or shows the rate dialog. The row index is
 * the only link between a title and its action.
 */
package com.teltator.cleaner.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.activities.AboutInfoActivity;
import com.teltator.cleaner.app.activities.SettingActivity;
import com.teltator.cleaner.app.dialogs.RateUsHelper;

/**
 * Entries under the summary page's header: settings, rate us and about.
 */
public class SumAdapter extends RecyclerView.Adapter<SumAdapter.EntryViewHolder> {

    /**
     * The order must match the cases in open: index 0 is settings, 1 rate us, 2 about.
     * getItemCount is this array's length, so a title added without a case gives a row that does
     * nothing.
     */
    private static final int[] TITLES = {
            R.string.action_settings,
            R.string.rate_us,
            R.string.activity_about_us_label
    };

    /**
     * Used to start the screens and to show the rate dialog; the intents carry no new-task flag,
     * so this must be an Activity context.
     */
    private final Context context;

    public SumAdapter(Context context) {
        this.context = context;
    }

    /** Binds the entries again. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sum_entry, parent, false);
        return new EntryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final EntryViewHolder holder, int position) {
        holder.titleView.setText(TITLES[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(holder.getAdapterPosition());
            }
        });
    }

    private void open(int position) {
        switch (position) {
            case 0:
                context.startActivity(new Intent(context, SettingActivity.class));
                break;
            case 1:
                RateUsHelper.create(context).showDialog(context);
                break;
            case 2:
                context.startActivity(new Intent(context, AboutInfoActivity.class));
                break;
            // Covers NO_POSITION (-1), which getAdapterPosition returns while the row is detached
            // or pending layout, so such taps are ignored.
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return TITLES.length;
    }

    static class EntryViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        EntryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.sum_entry_title);
        }
    }
}
