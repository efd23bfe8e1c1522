/*
 * Reads and writes NotificationEntry rows in the notifications table through the process-wide
 * NotificationDbHelper. save inserts or updates depending on whether a row with the entry's id
 * already exists, and delete acts only when one does. Each write opens the writable database and
 * closes it afterwards. loadAll returns rows newest first. The public methods are synchronized on
 * the DAO instance, so exists-then-write steps on one instance are not interleaved.
 */
package com.teltator.cleaner.models.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;

public class NotificationDao {

    public NotificationDao(Context context) {
        // Goes through the helper's singleton, so every DAO shares one helper for
        // notifications.db.
        dbHelper = NotificationDbHelper.getInstance(context.getApplicationContext());
    }

    /**
     * Upsert keyed on id: the exists check and the insert run under the same lock, so two saves of
     * one id through this DAO cannot both insert.
     */
    public synchronized void save(NotificationEntry entry) {
        if(exists(entry.id)) {
            update(entry);
        } else {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, entry.id);
            values.put(COLUMN_TAG, entry.tag);
            values.put(COLUMN_PACKAGE_NAME, entry.packageName);
            values.put(COLUMN_TITLE, entry.title);
            values.put(COLUMN_CONTENT, entry.content);
            values.put(COLUMN_POST_TIME, entry.postTime);
            db.insert(TABLE_NOTIFICATION, null, values);
            db.close();
        }
    }

    public synchronized void update(NotificationEntry entry) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, entry.id);
        values.put(COLUMN_TAG, entry.tag);
        values.put(COLUMN_PACKAGE_NAME, entry.packageName);
        values.put(COLUMN_TITLE, entry.title);
        values.put(COLUMN_CONTENT, entry.content);
        values.put(COLUMN_POST_TIME, entry.postTime);
        // id is an int, so concatenating it into the where clause gives a plain numeric literal;
        // when no row has that id, the update changes nothing.
        db.update(TABLE_NOTIFICATION, values, COLUMN_ID + "=" + entry.id, null);
        db.close();
    }

    /**
     * Does nothing when no row has this id. Synchronized like the other calls, so its close does
     * not cut off a save, update or load.
     */
    public synchronized void delete(NotificationEntry entry) {
        if(exists(entry.id)) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The id is passed as a bound string argument, and SQLite compares it against the
            // integer column.
            db.delete(TABLE_NOTIFICATION, COLUMN_ID + " = ?", new String[] {String.valueOf(entry.id)});
            db.close();
        }
    }

    /**
     * Uses ORDER BY post_time DESC. For example, rows posted at 1000 and 2000 come back as 2000,
     * then 1000. Rows with equal times come back in an unspecified order.
     */
    public synchronized LinkedList<NotificationEntry> loadAll() {
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        LinkedList<NotificationEntry> entries = new LinkedList<>();
        try {
            cursor = db.rawQuery("select * from " + TABLE_NOTIFICATION + " order by " + COLUMN_POST_TIME + " DESC", null);
            // moveToFirst returns false on an empty table, so an empty list is returned.
            if(cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    // Columns are looked up by name each row, so the schema's column order does
                    // not matter here.
                    int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                    long postTime = cursor.getLong(cursor.getColumnIndex(COLUMN_POST_TIME));
                    String content = cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT));
                    String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                    String packageName = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME));
                    String tag = cursor.getString(cursor.getColumnIndex(COLUMN_TAG));
                    NotificationEntry entry = new NotificationEntry(id, packageName, tag, postTime, title, content);
                    entries.add(entry);
                    cursor.moveToNext();
                }
            }
        } catch (Throwable t) {
            // On a failed query, whatever was read so far is returned
        } finally {
            try {
                if(cursor != null) {
                    cursor.close();
                }
            }catch (Throwable t) {}
        }
        return entries;
    }

    /**
     * Counts rows with the given id. Only the cursor is closed here; the callers close the
     * database after their own write.
     */
    private boolean exists(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("Select * from " + TABLE_NOTIFICATION + " where " +  COLUMN_ID + " = " + id, null);
        if(cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    private NotificationDbHelper dbHelper;
    private static final String TABLE_NOTIFICATION = "notifications";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_PACKAGE_NAME = "notification_package";
    private static final String COLUMN_TAG = "notification_tag";
    private static final String COLUMN_POST_TIME = "post_time";
    private static final String COLUMN_TITLE = "notification_title";
    private static final String COLUMN_CONTENT = "notification_content";
}
