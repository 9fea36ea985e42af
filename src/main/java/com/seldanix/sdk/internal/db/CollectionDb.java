/*
 * Stores arrays of JSON items in a SQLite table, one row per item tagged with a type string, and
 * reads every row back grouped by that type. insertCollection writes all elements of an array in
 * one transaction and adds the byte length of each stored string to a running total kept in
 * KeyStore. loadCollections rebuilds one JsonArray per type from the whole table. Both methods
 * work on the writable database the constructor opens through the shared DbHelper.
 */
package com.seldanix.sdk.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seldanix.sdk.internal.log.LogExtras;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.util.InvalidJsonException;
import com.seldanix.sdk.util.JsonArray;
import com.seldanix.sdk.util.Pack;

import java.util.HashMap;
import java.util.Map;

public final class CollectionDb {
    public SQLiteDatabase database;
    private Context context;
    private DbHelper dbHelper;

    public CollectionDb(Context context) {
        this.dbHelper = DbHelper.getInstance(context);
        this.context = context;
        if (this.database == null || !this.database.isOpen()) {
            this.database = this.dbHelper.getWritableDatabase();
        }
    }

    /**
     * Returns 0 for a null array and 1 once the transaction has ended, whether or not each row
     * insert succeeded; a row that fails to insert is logged and is not counted in the size total.
     */
    public final long insertCollection(JsonArray jsonArray, String type) {
        String json;
        if (jsonArray == null) {
            return 0;
        }
        this.database.beginTransaction();
        try {
            for (int i = 0; i < jsonArray.size(); i++) {
                try {
                    // Pack elements are serialized to JSON text; a ClassCastException from getPack
                    // means the element is read as a plain string instead.
                    json = jsonArray.getPack(i).toJson().toString();
                } catch (ClassCastException e) {
                    json = jsonArray.getString(i);
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("col_json", json);
                contentValues.put("col_type", type);
                if (this.database.insert("_collection_data", null, contentValues) == -1) {
                    SeldaNixLogger.warn("Insert Transaction: Inserting data to CollectionDB failed.", new LogExtras("collection-type", type, "Data", json));
                } else {
                    // The size uses getBytes() in the platform default charset, so storing "ab"
                    // adds 2 to the total.
                    addToTotalSize(json.getBytes().length);
                }
            }
            // Marking success before endTransaction commits all the inserted rows together; an
            // exception escaping the loop skips this line, so endTransaction rolls the whole batch
            // back.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return 1;
    }

    /**
     * Reads the stored total (0 if absent), adds i and writes the sum back; for example, a stored
     * 100 plus 30 becomes 130.
     */
    public final void addToTotalSize(int i) {
        KeyStore.getInstance(this.context).putInt("_$_sch_total_size", KeyStore.getInstance(this.context).getInt("_$_sch_total_size", 0) + i);
    }

    /**
     * Returns an empty map when the table has no rows. Text that parses as JSON is added as a Pack
     * and anything else as a raw string, in the order the query returns the rows.
     */
    public final Map<String, JsonArray> loadCollections() {

        Cursor cursor = this.database.rawQuery("select * from _collection_data", null);

        Pack json = new Pack();
        Map<String, JsonArray> collections = new HashMap<>();
        try {
            if (cursor.moveToFirst()) {
                // The loop runs getCount() times and advances with moveToNext at the end of each
                // pass, so every row is visited exactly once.
                for (int i = 0; i < cursor.getCount(); i++) {

                    String value = cursor.getString(cursor.getColumnIndex("col_json"));
                    String type = cursor.getString(cursor.getColumnIndex("col_type"));
                    if (!collections.containsKey(type)) {
                        collections.put(type, new JsonArray());
                    }
                    try {
                        json = Pack.fromString(value);
                        collections.get(type).add(json);
                    } catch (InvalidJsonException e) {
                        collections.get(type).add(value);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }

        return collections;
    }
}
