/*
 * Process-wide singleton that keeps an in-memory list of notifications in step with
 * NotificationDao and tells listeners about changes. add, update and remove first change the list
 * under its own lock, then write the table, then call the listeners synchronously on the caller's
 * thread. loadNotifications reads the table on AsyncTask's thread pool and, on the main thread,
 * replaces the list with the table contents, carrying contentIntent over from held entries, before
 * calling load listeners. The list is kept newest first by postTimeComparator.
 */
package com.teltator.cleaner.models.notification;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import com.teltator.utils.logging.Logger;

public class NotificationModel {
    private NotificationModel(Context context) {
        this.context = context.getApplicationContext();
        notificationDao = new NotificationDao(this.context);
    }

    public static synchronized NotificationModel getInstance(Context context) {
        if(instance == null) {
            instance = new NotificationModel(context);
        }
        return instance;
    }

    /**
     * Sorts on every call and returns the shared list itself, not a copy, so later changes by the
     * model show through it.
     */
    public ArrayList<NotificationEntry> getNotifications() {
        synchronized (notifications) {
            Collections.sort(notifications, postTimeComparator);
            return notifications;
        }
    }

    public void loadNotifications() {
        // Each call starts a new task; overlapping loads each replace the list in turn when they
        // finish.
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appends without sorting or checking for duplicates: adding an id twice leaves two entries in
     * memory, while the table keeps one row through save's upsert.
     */
    public void addNotification(NotificationEntry entry) {
        Logger.log("TRACE", "SCNotificationModel: addNotification");
        synchronized (notifications) {
            notifications.add(entry);
        }
        notificationDao.save(entry);
        notifyChanged(entry);
    }

    private void notifyChanged(NotificationEntry entry) {
        synchronized (changeListeners) {
            for(OnNotificationChangedListener listener : changeListeners) {
                if(listener != null) {
                    listener.onChanged(entry);
                }
            }
        }
    }

    /**
     * Replaces the held entry with the same id, if any. The table update and the listener calls
     * happen even when no held entry matched.
     */
    public void updateNotification(NotificationEntry entry) {
        Logger.log("TRACE", "SCNotificationModel: updateNotification");
        synchronized (notifications) {
            NotificationEntry found = null;
            for (NotificationEntry notificationEntry : notifications) {
                if (notificationEntry.id == entry.id) {
                    found = notificationEntry;
                    break;
                }
            }
            if(found != null) {
                notifications.remove(found);
                notifications.add(entry);
            }
            Collections.sort(notifications, postTimeComparator);
        }
        notificationDao.update(entry);
        notifyChanged(entry);
    }

    /**
     * Removes only the first held entry with a matching id. Remove listeners are called even if
     * nothing was held or stored.
     */
    public void removeNotification(NotificationEntry entry) {
        synchronized (notifications) {
            NotificationEntry found = null;
            for (NotificationEntry notificationEntry : notifications) {
                if (notificationEntry.id == entry.id) {
                    found = notificationEntry;
                    break;
                }
            }
            if(found != null) {
                notifications.remove(found);
            }
        }
        notificationDao.delete(entry);
        notifyRemoved(entry);
    }

    private void notifyRemoved(NotificationEntry entry) {
        synchronized (removeListeners) {
            for(OnNotificationRemovedListener listener : removeListeners) {
                if(listener != null) {
                    listener.onRemoved(entry);
                }
            }
        }
    }

    public void addChangeListener(OnNotificationChangedListener listener) {
        synchronized (changeListeners) {
            changeListeners.add(listener);
        }
    }

    /**
     * remove takes out a single occurrence, so a listener added twice stays registered once and is
     * still called once per event.
     */
    public void removeChangeListener(OnNotificationChangedListener listener) {
        synchronized (changeListeners) {
            if(changeListeners.contains(listener)) {
                changeListeners.remove(listener);
            }
        }
    }

    public void addRemoveListener(OnNotificationRemovedListener listener) {
        synchronized (removeListeners) {
            removeListeners.add(listener);
        }
    }

    public void removeRemoveListener(OnNotificationRemovedListener listener) {
        synchronized (removeListeners) {
            if(removeListeners.contains(listener)) {
                removeListeners.remove(listener);
            }
        }
    }

    public void addLoadListener(OnLoadFinishedListener listener) {
        synchronized (loadListeners) {
            loadListeners.add(listener);
        }
    }

    public void removeLoadListener(OnLoadFinishedListener listener) {
        synchronized (loadListeners) {
            if(loadListeners.contains(listener)) {
                loadListeners.remove(listener);
            }
        }
    }

    /**
     * doInBackground runs on a pool thread and onPostExecute on the main thread, so load listeners
     * are called on the main thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, LinkedList<NotificationEntry>> {

        @Override
        protected LinkedList<NotificationEntry> doInBackground(Void... params) {
            return queryAll(params);
        }

        @Override
        protected void onPostExecute(LinkedList<NotificationEntry> result) {
            deliverNotifications(result);
        }

        protected LinkedList<NotificationEntry> queryAll(Void[] params) {
            return notificationDao.loadAll();
        }

        /**
         * Both branches leave the list equal to the loaded rows, sorted newest first; the merge
         * only adds contentIntent carry-over.
         */
        protected void deliverNotifications(LinkedList<NotificationEntry> result) {
            synchronized (notifications) {
                if(notifications.isEmpty()) {
                    notifications.addAll(result);
                } else {
                    mergeNotifications(result);
                }
                Collections.sort(notifications, postTimeComparator);
            }

            for(NotificationEntry newEntry : result) {
                Logger.log("TRACE","on post execute notification: " + newEntry.title + " content: " + newEntry.content + " postTime: " + newEntry.postTime);
            }

            synchronized (notifications) {
                for(NotificationEntry entry : notifications) {
                    Logger.log("TRACE", "on post execute after merge: " + entry.title + " content: " + entry.content + " postTime: " + entry.postTime);
                }
            }

            synchronized (loadListeners) {
                for(OnLoadFinishedListener listener : loadListeners) {
                    listener.onLoaded();
                }
            }
        }
    }

    /**
     * Copies contentIntent from each held entry to the loaded entry with the same id and package,
     * then replaces the list. For example, held id 5 of pkg.a keeps its intent on the loaded copy,
     * and a held id missing from the table is dropped. The lock is re-entered, since the caller
     * already holds it.
     */
    private void mergeNotifications(LinkedList<NotificationEntry> result) {
        synchronized (notifications) {
            for(NotificationEntry heldEntry : notifications) {
                for(NotificationEntry loadedEntry : result) {
                    if(heldEntry.id == loadedEntry.id && heldEntry.packageName.equals(loadedEntry.packageName)) {
                        loadedEntry.contentIntent = heldEntry.contentIntent;
                        break;
                    }
                }
            }
            notifications.clear();
            notifications.addAll(result);
        }
    }

    private Context context;
    private NotificationDao notificationDao;
    /**
     * Guarded by its own monitor; every change and sort happens inside synchronized
     * (notifications).
     */
    private ArrayList<NotificationEntry> notifications = new ArrayList<>();
    private ArrayList<OnNotificationChangedListener> changeListeners = new ArrayList<>();
    private ArrayList<OnLoadFinishedListener> loadListeners = new ArrayList<>();
    private ArrayList<OnNotificationRemovedListener> removeListeners = new ArrayList<>();
    private static NotificationModel instance;
    /**
     * Newest first: a postTime of 2000 sorts before 1000, and equal times compare as 0.
     */
    private Comparator postTimeComparator = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            NotificationEntry entry1 = (NotificationEntry) lhs;
            NotificationEntry entry2 = (NotificationEntry) rhs;
            if(entry1.postTime > entry2.postTime) {
                return -1;
            } else if(entry1.postTime < entry2.postTime) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Called after each load has replaced the in-memory list.
     */
    public interface OnLoadFinishedListener {
        void onLoaded();
    }

    public interface OnNotificationChangedListener {
        void onChanged(NotificationEntry entry);
    }

    public interface OnNotificationRemovedListener {
        void onRemoved(NotificationEntry entry);
    }
}
