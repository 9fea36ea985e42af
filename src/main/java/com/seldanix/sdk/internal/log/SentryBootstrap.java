package com.seldanix.sdk.internal.log;

import android.content.Context;

import io.sentry.Sentry;
import io.sentry.SentryLevel;

/**
 * Starts Sentry with the crash report DSN and sends ERROR and FATAL records to it
 */
public final class SentryBootstrap {

    public static void init(Context context, final String dsn) {
        Sentry.init(options -> {
            options.setDsn(dsn);
            // CrashReporter catches uncaught exceptions and reports them through the logger
            options.setEnableUncaughtExceptionHandler(false);
        });
        SeldaNixLogger.getInstance().setHandlerLevel(record -> {
            final String from = String.valueOf(record.fromSeldaNix);
            if (record.throwable != null) {
                Sentry.captureException(record.throwable, scope -> scope.setTag("seldanix", from));
            } else {
                Sentry.captureMessage(String.valueOf(record.message),
                        record.getLevel() == LogLevel.FATAL ? SentryLevel.FATAL : SentryLevel.ERROR);
            }
            if (record.getLevel() == LogLevel.FATAL) {
                Sentry.flush(2000);
            }
        }, LogLevel.ERROR);
    }
}
