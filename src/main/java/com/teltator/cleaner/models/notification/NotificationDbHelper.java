/*
 * Creates and upgrades notifications.db, a single-table SQLite database at schema version 1, and
 * hands out one shared helper through getInstance. onUpgrade drops the table and recreates it, so
 * stored notifications are lost whenever the version number rises. The table and column names are
 * repeated in NotificationDao and must stay identical there.
 */
package com.teltator.cleaner.models.notification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDbHelper extends SQLiteOpenHelper {

    /**
     * Synchronized so concurrent first calls build only one helper. Later calls ignore their
     * context argument and return the existing instance.
     */
    public static final synchronized NotificationDbHelper getInstance(Context context) {
        if(instance == null) {
            instance = new NotificationDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    public NotificationDbHelper(Context context) {
        // The database file name and schema version 1 are fixed here; raising the version triggers
        // onUpgrade.
        super(context, "notifications.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        StringBuilder stringBuilder = new StringBuilder();
        // _id is an integer primary key, so it aliases the rowid; the DAO always supplies its own
        // id values. The type name long gives post_time NUMERIC affinity, so integer timestamps
        // are stored as integers.
        stringBuilder.append("create table ")
                .append(TABLE_NOTIFICATION).append("(")
                .append(COLUMN_ID).append(" integer primary key, ")
                .append(COLUMN_PACKAGE_NAME).append(" text, ")
                .append(COLUMN_TAG).append(" text, ")
                .append(COLUMN_POST_TIME).append(" long, ")
                .append(COLUMN_TITLE).append(" text, ")
                .append(COLUMN_CONTENT).append(" text")
                .append(")");
        database.execSQL(stringBuilder.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discards all existing rows before recreating the empty table.
        db.execSQL("drop table if exists " + TABLE_NOTIFICATION);
        onCreate(db);
    }

    private static NotificationDbHelper instance;
    private static final String TABLE_NOTIFICATION = "notifications";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_PACKAGE_NAME = "notification_package";
    private static final String COLUMN_TAG = "notification_tag";
    private static final String COLUMN_POST_TIME = "post_time";
    private static final String COLUMN_TITLE = "notification_title";
    private static final String COLUMN_CONTENT = "notification_content";
}
