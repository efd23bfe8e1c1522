/*
 * Plain holder for one notification as the DAO stores it; contentIntent has no column, so it lives
 * only in memory.
 */
package com.teltator.cleaner.models.notification;

import android.app.PendingIntent;

public class NotificationEntry {

    public NotificationEntry(int id, String packageName, String tag, long postTime, String title, String content) {
        this.id = id;
        this.packageName = packageName;
        this.tag = tag;
        this.postTime = postTime;
        this.title = title;
        this.content = content;
    }

    /**
     * Entries read by loadAll start with this null until NotificationModel copies it from a held
     * entry with the same id and package.
     */
    public PendingIntent contentIntent;
    public int id;
    public String packageName;
    public String tag;
    public long postTime;
    public String title;
    public String content;
}
