package com.seldanix.sdk.internal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DbHelper extends SQLiteOpenHelper {
    private static volatile DbHelper instance;

    private DbHelper(Context context) {
        super(context, "seldanix.db", null, 1);
    }

    public static DbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DbHelper.class) {
                if (instance == null) {
                    // Holds the application context so the singleton cannot keep an activity
                    // alive.
                    instance = new DbHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // msg_create_time holds epoch milliseconds, which resendOutdated compares against.
        // gcm_msg_id has no unique constraint; duplicates are kept out by containsMessage in
        // application code.
        db.execSQL("CREATE TABLE _collection_data (id INTEGER PRIMARY KEY AUTOINCREMENT, col_json TEXT, col_type TEXT)");
        db.execSQL("CREATE TABLE _upstream_n_notif_table (id INTEGER PRIMARY KEY AUTOINCREMENT, gcm_msg_id TEXT, "
                + "msg_type INTEGER, msg_create_date TEXT, msg_create_time INTEGER, msg_data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
