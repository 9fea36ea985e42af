/*
 * Keeps a SQLite table of upstream messages keyed by message id, used to look stored payloads up,
 * delete them and resend old ones. A lazily created singleton holds the writable database obtained
 * from DbHelper. Each insert method first calls containsMessage and returns 0 for an id that is
 * already stored. Otherwise it writes the id, a type code, a creation date and a millisecond
 * creation time, and returns the new row id, or -1 after an SQLException. resendOutdated selects
 * rows older than a given time, bumps a counter in each matching payload and hands the payload to
 * UpstreamSender.
 */
package com.seldanix.sdk.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.internal.log.LogExtras;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.upstream.UpstreamMessage;
import com.seldanix.sdk.upstream2.UpstreamSender;
import com.seldanix.sdk.util.InvalidJsonException;
import com.seldanix.sdk.util.Pack;
import com.seldanix.sdk.util.StringUtil;

import java.util.Date;

public class UpstreamMessageDb {
    private static volatile UpstreamMessageDb instance;
    public SQLiteDatabase database;
    private Context context;
    private DbHelper dbHelper;


    private UpstreamMessageDb(Context context) {
        this.dbHelper = DbHelper.getInstance(context);
        ensureOpen();
    }

    public static UpstreamMessageDb getInstance(Context context) {
        if (instance == null) {
            synchronized (UpstreamMessageDb.class) {
                if (instance == null) {
                    instance = new UpstreamMessageDb(context);
                    // The constructor leaves context unset; the application context is stored here
                    // instead, and resendOutdated later passes it to UpstreamSender.
                    UpstreamMessageDb.instance.context = context.getApplicationContext();
                }
            }
        }
        return instance;
    }

    /**
     * Reopens through DbHelper only when no database is held or the held one has been closed; the
     * method declares SQLException for a failed open.
     */
    public final void ensureOpen() throws SQLException {
        if (this.database == null || !this.database.isOpen()) {
            this.database = this.dbHelper.getWritableDatabase();
        }
    }

    /**
     * Uses a bound parameter for the id and returns true when at least one row matches; the cursor
     * is closed before returning.
     */
    public final boolean containsMessage(String messageId) {
        boolean found;
        Cursor cursor = database.rawQuery("SELECT * FROM _upstream_n_notif_table t WHERE t.gcm_msg_id = ?", new String[]{String.valueOf(messageId)});
        found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * Returns null when the id is not found or the stored msg_data fails to parse, since parse
     * exceptions are swallowed.
     */
    public final Pack getMessage(String messageId) {
        Pack message = null;
        Cursor cursor = database.rawQuery("SELECT * FROM _upstream_n_notif_table t WHERE t.gcm_msg_id = ?", new String[]{String.valueOf(messageId)});
        if (cursor.moveToFirst()) {
            String json = cursor.getString(cursor.getColumnIndex("msg_data"));
            try {
                message = Pack.fromString(json);
            } catch (Exception ignored) {
            }
        }
        cursor.close();
        return message;
    }

    /**
     * msg_type stays unset when the message has no type, and the payload is stored as the JSON of
     * toMap().
     */
    public final long insertMessage(UpstreamMessage message) {
        if (containsMessage(message.messageId)) {
            return 0;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("gcm_msg_id", message.messageId);
        if (message.getType() != null) {
            contentValues.put("msg_type", message.getType().code);
        }
        // The date string has the form yyyy-MM-dd, and the time is in milliseconds since the
        // epoch; resendOutdated compares against that millisecond value.
        contentValues.put("msg_create_date", currentDate());
        contentValues.put("msg_create_time", new Date().getTime());
        contentValues.put("msg_data", message.toMap().toJson().toString());
        try {
            long rowId = this.database.insertOrThrow("_upstream_n_notif_table", null, contentValues);
            if (rowId == -1) {
                SeldaNixLogger.debug("Inserting message to android sqlite DB failed.");
            }
            return rowId;
        } catch (SQLException e) {
            SeldaNixLogger.warn("Inserting message errored: " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Follows the same steps as insertMessage, but the type is always REFACTORED_UPSTREAM and the
     * payload is the given Pack.
     */
    public final long insertRefactoredMessage(Pack refactoredUpstreamObject, String messageId) {
        if (containsMessage(messageId)) {
            return 0;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("gcm_msg_id", messageId);
        contentValues.put("msg_type", UpstreamMessage.UpstreamType.REFACTORED_UPSTREAM.code);
        contentValues.put("msg_create_date", currentDate());
        contentValues.put("msg_create_time", new Date().getTime());
        contentValues.put("msg_data", refactoredUpstreamObject.toJson().toString());
        try {
            long rowId = this.database.insertOrThrow("_upstream_n_notif_table", null, contentValues);
            if (rowId == -1) {
                SeldaNixLogger.debug("Inserting message to android sqlite DB failed.");
            }
            return rowId;
        } catch (SQLException e) {
            SeldaNixLogger.warn("Inserting message errored: " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Records only the id, type and timestamps with no msg_data, so resendOutdated finds a null
     * payload for these rows and does not resend them.
     */
    public final long insertMessageOfType(String messageId, int messageType) {
        return insertMessageRecord(messageId, messageType, currentDate(), new Date().getTime());
    }

    private long insertMessageRecord(String messageId, int messageType, String createDate, long createTime) {
        if (containsMessage(messageId)) {
            return 0;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("gcm_msg_id", messageId);
        contentValues.put("msg_type", messageType);
        contentValues.put("msg_create_date", createDate);
        contentValues.put("msg_create_time", createTime);
        try {
            long rowId = this.database.insertOrThrow("_upstream_n_notif_table", null, contentValues);
            if (rowId == -1) {
                SeldaNixLogger.debug("Inserting notification messageId to android sqlite DB failed.");
            }
            return rowId;
        } catch (SQLException e) {
            SeldaNixLogger.warn("Error when inserting notification messageId to android sqlite DB: " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Returns the number of rows removed; any count other than 1, such as 0 for an unknown id, is
     * logged at debug level.
     */
    public final int deleteMessage(String messageId) {
        int deleted = this.database.delete("_upstream_n_notif_table", "gcm_msg_id = ? ", new String[]{messageId});
        if (deleted != 1) {
            SeldaNixLogger.debug("Removing MessageId=" + messageId + " from android sqlite DB affected " + deleted + " rows");
        }
        return deleted;
    }

    /**
     * timeStamp is in milliseconds and is compared with msg_create_time, so passing the current
     * time minus 60000 selects rows created more than a minute ago. Matching rows are resent but
     * not deleted here.
     */
    public final void resendOutdated(long timeStamp) {
        LogExtras extras = new LogExtras();
        int count = 0;
        String json;
        Cursor cursor = this.database.rawQuery("SELECT * FROM _upstream_n_notif_table t WHERE t.msg_create_time < " + String.valueOf(timeStamp), null);

        while (cursor.moveToNext()) {
            json = cursor.getString(cursor.getColumnIndex("msg_data"));
            // Only payloads whose text contains the key returned by Constants.decode are parsed
            // and resent; invalid JSON is skipped without logging.
            if (json != null && json.contains(Constants.decode(""))) {
                try {
                    Pack data = Pack.fromString(json);
                    if (data != null && !data.isEmpty()) {
                        // bump the stored counter and send the message again
                        data.putInt(Constants.decode(""), data.getInt(Constants.decode(""), 0) + 1);
                        new UpstreamSender(this.context).sendWithFallback(data);
                        SeldaNixLogger.debug("Retry sending upstream message", new LogExtras("message", json));
                    }
                } catch (InvalidJsonException ignored) {
                }
            }
            // Every selected row is added to the log extras under "msg #n", including rows that
            // were not resent and rows with a null payload.
            extras.put("msg #" + String.valueOf(count), json);
            count++;
        }
        // A single warning lists all the outdated rows, and it is only emitted when at least one
        // row was selected.
        if (count > 0) {
            SeldaNixLogger.warn("List and Content of outdated upstream messages: ", extras);
        }
        cursor.close();
    }

    private static String currentDate() {
        return StringUtil.formatDate(new Date(), "yyyy-MM-dd");
    }
}
