/*
 * Lists notification entries copied from NotificationModel, with newly added entries placed at the
 * top. scheduleRemoval marks an entry as pending and removes it 3 seconds later through a Handler.
 * removeAt deletes the entry from both this list and the model, while addNotification and
 * removeById match entries by id. NotificationViewHolder renders each entry with app icon, title,
 * content and a same-day or dated time. A click sends the entry's content intent or launches its
 * app, then drops the entry from the model. The notifications list is shared state, and removeAt,
 * addNotification and removeById change it inside a block synchronized on that list.
 */
package com.teltator.cleaner.app.adapters;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.teltator.cleaner.models.notification.NotificationEntry;
import com.teltator.cleaner.models.notification.NotificationModel;
import com.teltator.utils.glide.ApplicationInfoModelLoader;
import com.teltator.utils.glide.NotificationIconTransformation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    /**
     * A local copy of the model's entries; edits here reach the model only where removeAt or the
     * row click call removeNotification.
     */
    private ArrayList<NotificationEntry> notifications = new ArrayList<>();
    /**
     * Entries marked by scheduleRemoval and not yet removed; isPending reads this list.
     */
    private ArrayList<NotificationEntry> dismissedNotifications ;
    /**
     * Created with no Looper argument, so it runs delayed removals on the thread that built the
     * adapter.
     */
    private Handler handler = new Handler();
    /**
     * The delayed removal runnable for each scheduled entry, keyed by that entry.
     */
    HashMap<NotificationEntry, Runnable> pendingRemovals = new HashMap<>();

    private boolean busy;

    private Context context;

    public NotificationAdapter(Context context) {
        this.context = context;
        notifications.clear();
        notifications.addAll(NotificationModel.getInstance(context).getNotifications());
        dismissedNotifications = new ArrayList<>();
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NotificationViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        holder.bind(notifications.get(position));
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Replaces the whole list with a fresh copy from the model. Entries already marked pending
     * stay in dismissedNotifications.
     */
    public void reload() {
        notifications.clear();
        notifications.addAll(NotificationModel.getInstance(context).getNotifications());
        notifyDataSetChanged();
    }

    /**
     * A second call for an entry already pending does nothing. notifyItemChanged rebinds the row
     * at once, and the entry is removed 3000 ms later.
     */
    public void scheduleRemoval(int position) {
        final NotificationEntry entry = notifications.get(position);
        if (!dismissedNotifications.contains(entry)) {
            dismissedNotifications.add(entry);
            notifyItemChanged(position);

            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    // The index is looked up again when the runnable fires, because the captured
                    // position can be stale by then.
                    int index = notifications.indexOf(entry);
                    // The entry may already be gone, e.g. after reload()
                    if (index != -1) {
                        removeAt(index);
                    }
                }
            };
            handler.postDelayed(pendingRemovalRunnable, 3000);
            pendingRemovals.put(entry, pendingRemovalRunnable);
        }
    }

    /**
     * Clears the pending mark, then removes the entry from both the adapter list and
     * NotificationModel and notifies RecyclerView.
     */
    public void removeAt(int position) {
        final NotificationEntry entry = notifications.get(position);

        if (dismissedNotifications.contains(entry)) {
            dismissedNotifications.remove(entry);
        }

        synchronized (notifications) {
            // The contains check keeps the model call and the notify from running for an entry
            // that is no longer listed.
            if (notifications.contains(entry)) {
                notifications.remove(position);
                NotificationModel.getInstance(context).removeNotification(entry);
                notifyItemRemoved(position);
            }
        }
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * True while the row's entry is waiting for its delayed removal.
     */
    public boolean isPending(int position) {
        NotificationEntry entry = notifications.get(position);
        return dismissedNotifications.contains(entry);
    }

    /**
     * Entries match by id, not by equals. A match is removed first so each id appears once, then
     * the new entry goes to position 0. Example: ids [7, 5, 3] plus id 5 removes index 1, giving
     * [5, 7, 3].
     */
    public void addNotification(NotificationEntry entry) {

        Log.e("TRACE","addNotification..........................");

        synchronized (notifications) {

            NotificationEntry sameIdEntry = null;
            for (NotificationEntry existing : notifications) {
                if (existing.id == entry.id) {
                    sameIdEntry = existing;
                    Log.e("TRACE","addNotification.......................... already have");
                    break;
                }
            }

            if (sameIdEntry != null) {
                int i = notifications.indexOf(sameIdEntry);
                notifications.remove(sameIdEntry);
                notifyItemRemoved(i);
            }

            Log.e("TRACE","addNotification.......................... insert new one");

            notifications.add(0,entry);
            notifyItemInserted(0);
        }
    }

    /**
     * position counts entries scanned before the id match. Unlike removeAt, this leaves
     * NotificationModel and the pending marks unchanged.
     */
    public void removeById(NotificationEntry entry) {
        synchronized (notifications){
            boolean has = false;
            int position = 0;
            for (NotificationEntry existing : notifications) {
                if (existing.id == entry.id) {
                    has = true;
                    break;
                }
                position++;
            }

            if (has) {
                notifications.remove(position);
                notifyItemRemoved(position);
            }
        }
    }

    /**
     * The field initializers run after super() has set itemView, so findViewById works on the
     * inflated row.
     */
    class NotificationViewHolder extends RecyclerView.ViewHolder {

        TextView titleView = (TextView) itemView.findViewById(R.id.notification_title);
        TextView contentView = (TextView) itemView.findViewById(R.id.notification_content);
        ImageView iconView = (ImageView) itemView.findViewById(R.id.notification_icon);
        TextView timeView = (TextView) itemView.findViewById(R.id.notification_time);

        public NotificationViewHolder(ViewGroup parent) {

            // attachToRoot is false because RecyclerView attaches rows itself.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_junk_notification, parent, false));

        }

        /**
         * Without a content line the row hides it. A null or empty title falls back to the app
         * label. If the package is not found, the row shows the entry's title and no icon.
         */
        public void bind(final NotificationEntry entry) {

            if (entry.content != null) {
                contentView.setText(entry.content);
                contentView.setVisibility(View.VISIBLE);
            } else {
                contentView.setVisibility(View.GONE);
            }

            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(entry.packageName, 0);
                loadIcon(iconView,applicationInfo);

                if (entry.title != null && !entry.title.isEmpty()) {
                    titleView.setText(entry.title);
                } else {
                    titleView.setText(context.getPackageManager().getApplicationLabel(applicationInfo));
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A recycled row must not keep the previous entry's app name and icon.
                titleView.setText(entry.title);
                Glide.clear(iconView);
                iconView.setImageDrawable(null);
            }

            // Prefers the entry's PendingIntent; if it is null or canceled, it starts the app's
            // launch intent instead, and failures are only logged. The entry is then removed from
            // the model in every case, but the adapter list is not changed here.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (entry.contentIntent == null) {
                        com.teltator.utils.logging.Logger.logTrace("TRACE", "pending intent is null");
                        Intent intent = context.getPackageManager().getLaunchIntentForPackage(entry.packageName);
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            com.teltator.utils.logging.Logger.logTrace("TRACE", "pending intent is null start activity failed....");
                            e.printStackTrace();
                        }
                    } else {
                        com.teltator.utils.logging.Logger.logTrace("TRACE", "pending intent is not null: " + entry.contentIntent.toString());
                        try {
                            entry.contentIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                            com.teltator.utils.logging.Logger.logTrace("TRACE", "pending intent canceled");
                            e.printStackTrace();

                            Intent intent = context.getPackageManager().getLaunchIntentForPackage(entry.packageName);
                            try {
                                context.startActivity(intent);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }

                        }
                    }


                    NotificationModel.getInstance(context).removeNotification(entry);
                }
            });


            SimpleDateFormat timeFormat;

            // Zero means the post falls on the current day by diffInUnits, so only the clock time
            // is shown; otherwise the date is shown.
            long days = diffInUnits(entry.postTime, Calendar.DAY_OF_YEAR);

            if (days == 0) {
                timeFormat = new SimpleDateFormat("h:mm a");
            } else {
                timeFormat = new SimpleDateFormat("dd/MM/yyyy");
            }
            timeView.setText(timeFormat.format(new Date(entry.postTime)));

        }

        /**
         * Divides both times by the unit length and subtracts, so the result counts unit
         * boundaries crossed, not elapsed time. Past times give negative values. Example in days:
         * a post at 23:00 UTC read at 01:00 UTC the next day gives -1. Because epoch millis are
         * divided, day boundaries fall at UTC midnight.
         */
        public long diffInUnits(long time, int units) {
            final long uMillis = unitMillis(units);
            final long now = Calendar.getInstance().getTimeInMillis();
            return time / uMillis - now / uMillis;
        }

        /**
         * Measures one unit by adding 1 to the current Calendar and taking the difference. For
         * DAY_OF_YEAR this is usually 86,400,000 ms, but it differs across a daylight-saving
         * change.
         */
        private final long unitMillis(int units) {
            Calendar c = Calendar.getInstance();
            long then = c.getTimeInMillis();
            c.add(units, 1);
            return c.getTimeInMillis() - then;
        }

        /**
         * Does nothing on a null view or info. Otherwise Glide loads the app's icon through
         * ApplicationInfoModelLoader, decodes it with NotificationIconTransformation, and skips
         * the disk cache.
         */
        public void loadIcon(ImageView imageView, ApplicationInfo info) {

            if (imageView == null || info == null) {
                return;
            }

            Glide.with(imageView.getContext()).using(new ApplicationInfoModelLoader(), ApplicationInfo.class)
                    .from(ApplicationInfo.class)
                    .as(Drawable.class)
                    .decoder(new NotificationIconTransformation(imageView.getContext()))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(info)
                    .into(imageView);
        }

    }
}
