/*
 * Keeps the launcher apps that can be locked, each with a locked flag, both in memory and in one
 * SQLite table. The constructor reads the table into records, sorted by name; load rebuilds the
 * list from the PackageManager, carries the locked flags over and rewrites the table in one
 * transaction. setLocked and isLocked work on the in-memory list, setLocked also writing the row.
 * Each public method is synchronized, so a load on a worker thread and main-thread calls run one
 * at a time.
 */
package com.lzx.lock.data.local.records;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The installed apps offered for locking, each with whether it is locked, kept in SQLite.
 */
public class LockRecordStore {
    private static final String DB_NAME = "lock_records.db";
    private static final String TABLE = "lock_records";
    /**
     * Primary key: one row per package.
     */
    private static final String COLUMN_PACKAGE = "package_name";
    private static final String COLUMN_NAME = "app_name";
    /**
     * Stored as 1 or 0; query reads only 1 as locked.
     */
    private static final String COLUMN_LOCKED = "locked";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static LockRecordStore instance;

    private final Context context;
    private final SQLiteOpenHelper helper;
    /**
     * Replaced whole by load and clear; getRecords returns a new list holding the same Record
     * objects, so a caller changing locked on one changes memory but not the table.
     */
    private List<Record> records;

    /**
     * One launcher app offered for locking.
     */
    public static class Record {
        public final String packageName;
        public final String appName;
        public boolean locked;

        public Record(String packageName, String appName, boolean locked) {
            this.packageName = packageName;
            this.appName = appName;
            this.locked = locked;
        }
    }

    public static synchronized LockRecordStore getInstance(Context context) {
        if (instance == null) {
            // The application context, so the static instance keeps no activity or service alive.
            instance = new LockRecordStore(context.getApplicationContext());
        }
        return instance;
    }

    private LockRecordStore(Context context) {
        this.context = context;
        // Version 1 with an empty onUpgrade: the table is made only by onCreate on a fresh
        // database.
        helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_PACKAGE + " TEXT PRIMARY KEY, "
                        + COLUMN_NAME + " TEXT, " + COLUMN_LOCKED + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // The table is read once here, on the thread of the first getInstance call; later changes
        // keep memory and table in step.
        records = query();
    }

    /**
     * The stored records, sorted by app name.
     */
    public synchronized List<Record> getRecords() {
        return new ArrayList<>(records);
    }

    /**
     * Reads the launcher apps from the PackageManager (this app left out) and stores them; an app
     * that was locked stays locked.
     */
    public synchronized void load() {
        // Locked packages are collected before the list is replaced, so an app still installed
        // keeps its flag, while a locked app no longer installed loses its row and its flag.
        Set<String> locked = new HashSet<>();
        for (Record record : records) {
            if (record.locked) {
                locked.add(record.packageName);
            }
        }
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
        Set<String> seen = new HashSet<>();
        List<Record> loaded = new ArrayList<>();
        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;
            // An app with several launcher activities is offered once.
            if (packageName.equals(context.getPackageName()) || !seen.add(packageName)) {
                continue;
            }
            loaded.add(new Record(packageName, String.valueOf(info.loadLabel(packageManager)),
                    locked.contains(packageName)));
        }
        // Sorted by name ignoring case, as query orders rows with COLLATE NOCASE.
        Collections.sort(loaded, new Comparator<Record>() {
            @Override
            public int compare(Record a, Record b) {
                return a.appName.compareToIgnoreCase(b.appName);
            }
        });

        SQLiteDatabase db = helper.getWritableDatabase();
        // Delete and inserts in one transaction; if anything throws, endTransaction runs without
        // setTransactionSuccessful and the old rows stay.
        db.beginTransaction();
        try {
            db.delete(TABLE, null, null);
            for (Record record : loaded) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_PACKAGE, record.packageName);
                values.put(COLUMN_NAME, record.appName);
                values.put(COLUMN_LOCKED, record.locked ? 1 : 0);
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Memory is swapped only after the table is written, so a failed write leaves the old
        // list.
        records = loaded;
    }

    public synchronized void clear() {
        // Empties the table and the memory list; isLocked then reports every package as unlocked.
        helper.getWritableDatabase().delete(TABLE, null, null);
        records = new ArrayList<>();
    }

    public synchronized void setLocked(String packageName, boolean locked) {
        // A package not in the list changes nothing in memory, and the update below matches no
        // row.
        for (Record record : records) {
            if (record.packageName.equals(packageName)) {
                record.locked = locked;
            }
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_LOCKED, locked ? 1 : 0);
        helper.getWritableDatabase().update(TABLE, values, COLUMN_PACKAGE + " = ?", new String[]{packageName});
    }

    public synchronized boolean isLocked(String packageName) {
        for (Record record : records) {
            if (record.packageName.equals(packageName)) {
                return record.locked;
            }
        }
        // Unknown packages count as unlocked, so an app installed after the last load is not
        // guarded until a load adds it.
        return false;
    }

    private List<Record> query() {
        List<Record> result = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE,
                new String[]{COLUMN_PACKAGE, COLUMN_NAME, COLUMN_LOCKED},
                null, null, null, null, COLUMN_NAME + " COLLATE NOCASE");
        try {
            while (cursor.moveToNext()) {
                result.add(new Record(cursor.getString(0), cursor.getString(1), cursor.getInt(2) == 1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
