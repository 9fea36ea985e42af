package com.seldanix.sdk.internal.log;

import android.content.Context;
import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Writes each record to logcat at its level; listed in res/raw/log_handlers.json
 */
public final class LogcatHandler implements LogHandler {
    /**
     * Indexed by LogLevel ordinal, so it must list one priority per level in the same order; FATAL
     * maps to ASSERT.
     */
    private static final int[] PRIORITIES = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT};

    public LogcatHandler(Context context) {
    }

    @Override
    public void onLog(LogRecord record) {
        // The title becomes part of the format string, so a percent sign in the title is also
        // interpreted.
        String text = record.title != null ? record.title + ": " + record.message : record.message;
        if (record.args != null && record.args.length > 0) {
            try {
                // On a bad format the unformatted text is logged instead of throwing.
                text = String.format(text, record.args);
            } catch (IllegalFormatException ignored) {
            }
        }
        if (record.extras != null) {
            text += " " + record.extras.toMap();
        }
        if (record.throwable != null) {
            text += "\n" + Log.getStackTraceString(record.throwable);
        }
        Log.println(PRIORITIES[record.getLevel().ordinal()], "SeldaNix", text);
    }
}
