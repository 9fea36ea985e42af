/*
 * Installs itself as the process-wide default uncaught-exception handler, turns each crash into a
 * LogRecord and hands it to SeldaNixLogger as a fatal record. A stored report rate decides whether
 * a crash is reported at all, and a scan of the stack decides whether it came from SDK code.
 * Crashes that did not come from SDK code are passed on to the handler that was installed before,
 * whether or not they were reported. The single instance is created lazily and keeps that earlier
 * handler in a field which install and SeldaNixLogger.init fill in.
 */
package com.seldanix.sdk.internal.log;

import android.content.Context;
import android.util.Log;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.internal.db.KeyStore;

import java.util.Date;
import java.util.Random;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    /**
     * Handler that was the default before this one, and the one client crashes are forwarded to;
     * it is package-private so SeldaNixLogger.init can set it too.
     */
    Thread.UncaughtExceptionHandler previousHandler;
    private Context context;
    static volatile CrashReporter instance;
    private CrashReporter(Context context) {
        this.context = context;
    }
    /**
     * Double-checked locking on the volatile field creates one instance. Only the first caller's
     * context is used, reduced to the application context so the singleton does not hold a
     * short-lived context.
     */
    public static
    CrashReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (CrashReporter.class) {
                if (instance == null) {
                    instance = new CrashReporter(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
    public static
    void install(Context context) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping when a CrashReporter is already the default keeps previousHandler from pointing
        // at this same object, which would make forwarding recurse without end.
        if (!(handler instanceof CrashReporter)) {
            getInstance(context).previousHandler = handler;
            Thread.setDefaultUncaughtExceptionHandler(getInstance(context));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // The report rate is a percentage and defaults to 100 when nothing is stored.
        final int reportRate = KeyStore.getInstance(this.context).getInt(Constants.decode(""), 100);
        boolean sendErrorLog = false;
        // A rate of 100 reports every crash and a rate of zero or below reports none. Other rates
        // draw a number from 0 to 99 and send when it is at most the rate: with rate 30, a draw of
        // 12 sends and a draw of 71 does not.
        if(reportRate > 0 && reportRate != 100){
            sendErrorLog = new Random(System.currentTimeMillis()).nextInt(100) <= reportRate;
        }
        if (sendErrorLog || reportRate == 100) {
            // Crashes traced to SDK frames are reported but never forwarded, so the previous
            // handler does not see them.
            if (isFromSeldaNix(exception.getStackTrace())) { // CALLED FROM SeldaNix
                reportException(exception, true);
                SeldaNixLogger.debug("exception is related to seldanix, sending it with seldanix tag");
            } else { // CALLED FROM CLIENT CODE
                reportException(exception, false);
                SeldaNixLogger.debug("exception is NOT related to seldanix.");
                //call previous handler
                previousHandler.uncaughtException(thread, exception);
            }
        }else{
            SeldaNixLogger.debug("Report rate is set to " + reportRate + " . This error log will not send to server.");
            // A client crash still reaches the previous handler even when it is not reported.
            if (!isFromSeldaNix(exception.getStackTrace())) {
                previousHandler.uncaughtException(thread, exception);
            }
        }
    }

    /**
     * Calls init first so that handlers are loaded even if the crash happens before the SDK
     * started; init does nothing once it has run. The record then goes out through dispatchFatal,
     * which skips the minimum-level filter that SeldaNixLogger.log applies.
     */
    public final void reportException(Throwable exception, boolean fromSeldaNix) {
        Log.d("SeldaNix", "Exception caught " + SeldaNixLogger.getInstance().getHandlers().size());
        Log.wtf("SeldaNix","Exception caught ", exception);
        SeldaNixLogger.init(context);
        LogRecord record = createRecord(exception);
        record.fromSeldaNix = fromSeldaNix;
        SeldaNixLogger.getInstance().dispatchFatal(record);
    }

    private static
    LogRecord createRecord(Throwable exception) {
        // The frame from findAppElement is null only for an empty trace, which is why the title
        // step checks the trace length before using it.
        final StackTraceElement element = findAppElement(exception.getStackTrace());
        String title = exception.getClass().getSimpleName();
        if (exception.getStackTrace().length > 0) {
            title += String.format("", element.getFileName(), element.getLineNumber());
        }
        // The message falls back to the full class name when the exception carries no message.
        String message;
        if (exception.getMessage() != null) {
            message = exception.getMessage();
            if (element != null) {
                message += "\n" + String.format("", element.getClassName(), element.getMethodName(), element.getLineNumber());
            }
        } else {
            message = exception.getClass().getName();
            if (element != null) {
                message += "\n" + String.format("", element.getClassName(), element.getMethodName());
            }
        }

        LogRecord record = new LogRecord();
        record.title = title;
        record.message = message + "\n -- SeldaNix ExceptionCatcher -- ";
        record.throwable = exception;
        record.time = (new Date()).getTime();
        return record;
    }

    /**
     * Returns the first frame whose class lies outside the platform, the runtime and this logging
     * package. For example, [java.lang.Thread.run, com.example.Main.start] gives the second frame.
     * If every frame is filtered out it returns the first one, and it returns null for an empty
     * trace.
     */
    private static StackTraceElement findAppElement(StackTraceElement[] elements) {
        for (int i = 0; i < elements.length; i++) {
            final String className = elements[i].getClassName();
            if (!className.startsWith("android.") &&
                    !className.startsWith("java.") &&
                    !className.startsWith("dalvik.") &&
                    !className.startsWith("com.android.") &&
                    !className.startsWith("com.seldanix.sdk.internal.log.")
                    ) {
                return elements[i];
            }
        }
        if (elements.length > 0) {
            return elements[0];
        } else {
            return null;
        }
    }

    /**
     * True when any frame belongs to an SDK package or the second listed prefix. Frames from this
     * logging package count as well, because they share the SDK prefix.
     */
    private static boolean isFromSeldaNix(StackTraceElement[] elements) {
        for (int i = 0; i < elements.length; i++) {
            final String className = elements[i].getClassName();
            if (
                    className.startsWith("com.seldanix.sdk.") ||
                            className.startsWith("com.evernote.android.job.")
                    ) {
                return true;
            }
        }
        return false;
    }
}
