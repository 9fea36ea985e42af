/*
 * Keeps a singleton that routes log records to handlers, each with its own minimum level, loaded
 * from a JSON raw resource. init must run with a Context before anything is delivered, because log
 * and dispatch return at once until loadHandlers sets ready. getInstance on its own only creates
 * the instance, without a context. The static level methods build a LogRecord through log, which
 * drops levels below the lowest handler level, while the dispatch methods used by CrashReporter
 * only stamp a level and send. init also wires crash reporting, resolving a report DSN from stored
 * keys or manifest meta-data before installing CrashReporter.
 */
package com.seldanix.sdk.internal.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.seldanix.sdk.internal.db.KeyStore;
import com.seldanix.sdk.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal Logging class.
 */
public final class SeldaNixLogger {

    /**
     * Set once init has run with a context, so later init calls skip the whole setup.
     */
    private boolean initialized = false;

    private Map<LogHandler, LogLevel> handlers;
    /**
     * Lowest level any handler wants. It starts at ERROR and setHandlerLevel only ever lowers it,
     * so log can cheaply drop records that no handler would take.
     */
    private LogLevel minLevel;
    /**
     * Stays false until loadHandlers runs. It is set before loading starts, so it becomes true
     * even when the config fails to load.
     */
    private boolean ready;

    private SeldaNixLogger() {
        handlers = new HashMap<>();
        minLevel = LogLevel.ERROR;
    }

    private static SeldaNixLogger instance;

    public static SeldaNixLogger getInstance() {
        // Without a context, init only creates the instance, which then stays not ready and drops
        // every record until a later init with a context.
        if (instance == null) {
            init(null);
        }
        return instance;
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new SeldaNixLogger();
        }
        // Setup runs once, and only when a context is given.
        if (!instance.initialized && context != null) {
            try {
                final CrashReporter reporter = CrashReporter.getInstance(context);
                // Records the current default handler before install so CrashReporter can forward
                // client crashes; an existing CrashReporter is never recorded as its own
                // predecessor.
                final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                if (!(handler instanceof CrashReporter)) {
                    reporter.previousHandler = handler;
                }

                // DSN sources are tried in order: the user-set key, then the cached manifest
                // value, then the manifest meta-data itself.
                String dsn = KeyStore.getInstance(context).getString("user_sentry_report_dsn", null);
                if (dsn == null || dsn.isEmpty()) {
                    dsn = KeyStore.getInstance(context).getString("user_sentry_report_manifest_dsn", null);
                    if (dsn == null || dsn.isEmpty()) {
                        dsn = getManifestDsn(context);
                    }
                }
                // Only values starting with http are kept; anything else means SentryBootstrap is
                // not started.
                if (dsn != null && !dsn.startsWith("http")) dsn = null;

                if (dsn != null) {
                    SentryBootstrap.init(context, dsn);
                }
                CrashReporter.install(context);

            } catch (Exception e) {
                Log.e("SeldaNix", "Error occurred while initializing SeldaNix", e);
            }

            // Sits outside the try, so handlers still load when crash-reporter setup threw;
            // initialized is set only after loading.
            instance.loadHandlers(context);
            instance.initialized = true;
        }
    }

    /**
     * Reads base64 meta-data, decodes it and caches the result under the manifest key, so the next
     * init finds it in KeyStore first. Returns null when the entry is missing or empty.
     */
    private static String getManifestDsn(Context context) {
        String encodedDsn = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            encodedDsn = ai.metaData.getString("com.seldanix.sdk.cr");
        } catch (Exception e) {
            Log.e("SeldaNix", "Initializing Crash-Reporter failed.", e);
        }
        if (encodedDsn != null && !encodedDsn.isEmpty()) {
            String dsn = StringUtil.base64Decode(encodedDsn);
            KeyStore.getInstance(context).putString("user_sentry_report_manifest_dsn", dsn);
            return dsn;
        }
        return null;
    }

    public static void debug(String message, LogExtras extras) {
        getInstance().logDebug(message, extras);
    }

    /**
     * A call with a LogExtras argument selects the overload above; any Throwable among these args
     * becomes the record's throwable.
     */
    public static void debug(String message, Object... args) {
        getInstance().logDebug(message, args);
    }

    public static void info(String message, LogExtras extras) {
        getInstance().logInfo(message, extras);
    }

    public static void info(String message, Object... args) {
        getInstance().logInfo(message, args);
    }

    public static void warn(String message, LogExtras extras) {
        getInstance().logWarn(message, extras);
    }

    public static void warn(String message, Object... args) {
        getInstance().logWarn(message, args);
    }

    public static void error(String message, LogExtras extras) {
        getInstance().logError(message, extras);
    }

    public static void error(String message, Object... args) {
        getInstance().logError(message, args);
    }


    /**
     * A null level means ERROR. Registering a handler again replaces its level but never raises
     * minLevel back.
     */
    public final synchronized void setHandlerLevel(LogHandler handler, LogLevel level) {
        if (level == null) {
            level = LogLevel.ERROR;
        }
        if (level.ordinal() < minLevel.ordinal()) {
            minLevel = level; //Lower the min level
        }
        handlers.put(handler, level);
    }

    private synchronized void setHandlerLevelByName(LogHandler handler, String levelName) {
        LogLevel level;
        // Matching ignores case and surrounding spaces. The name that maps to WARN is warning, and
        // any unknown name falls back to DEBUG, so "Trace" gives DEBUG.
        switch (levelName.toLowerCase().trim()) {
            case "debug":
                level = LogLevel.DEBUG;
                break;
            case "info":
                level = LogLevel.INFO;
                break;
            case "warning":
                level = LogLevel.WARN;
                break;
            case "error":
                level = LogLevel.ERROR;
                break;
            case "fatal":
                level = LogLevel.FATAL;
                break;
            default:
                level = LogLevel.DEBUG;
        }
        setHandlerLevel(handler, level);
    }

    /**
     * Returns the map's live key set view; CrashReporter only reads its size.
     */
    public final Set<LogHandler> getHandlers() {
        return handlers.keySet();
    }

    private synchronized void loadHandlers(Context context) {
        ready = true;
        StringBuilder buf = new StringBuilder();
        try {
            // The config is the raw resource named log_handlers, expected to be an object whose
            // logHandlers array holds entries with logHandlerClass and logLevel.
            int res = context.getResources().getIdentifier("log_handlers", "raw", context.getPackageName());
            InputStream json = context.getResources().openRawResource(res);
            BufferedReader in = new BufferedReader(new InputStreamReader(json, "UTF-8"), 8);
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
                buf.append('\n');
            }
            in.close();
            String configJson = buf.toString();
            if (!configJson.isEmpty()) {
                JSONObject jsonObject = new JSONObject(configJson);
                JSONArray handlerList = jsonObject.getJSONArray("logHandlers");
                if (handlerList != null && handlerList.length() > 0) {
                    String handlerClassName, levelName;
                    for (int i = 0; i < handlerList.length(); i++) {
                        JSONObject hand = handlerList.getJSONObject(i);
                        handlerClassName = hand.getString("logHandlerClass");
                        levelName = hand.getString("logLevel");
                        // Each class needs a public constructor taking a Context. A caught
                        // exception on one entry ends the loop, so later entries are not loaded.
                        Class objectClass = Class.forName(handlerClassName);
                        Constructor constructor = objectClass.getConstructor(Context.class);
                        Object object = constructor.newInstance(context);
                        // An object that is not a LogHandler is logged and skipped, and the loop
                        // carries on.
                        if (object instanceof LogHandler) {
                            setHandlerLevelByName((LogHandler) object, levelName);
                        } else {
                            Log.e("SeldaNix", handlerClassName + ", used in log_handlers.json as a handler, is not a subClass of LogHandler");
                        }
                    }
                }
            }
        } catch (FileNotFoundException | UnsupportedEncodingException | JSONException | ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException | NoSuchMethodException | InvocationTargetException e) {
            Log.e("SeldaNix", "Exception in loadHandlers() ", e);
        } catch (IOException e) {
            Log.e("SeldaNix", "IOException in loadHandlers() ", e);
        }
    }

    /**
     * A handler gets a record when its level ordinal is at most the record's. For example, a
     * handler at ordinal 1 receives a record at ordinal 3 but not one at ordinal 0.
     */
    private synchronized void dispatch(LogRecord record) {
        if (!ready) return;
        for (LogHandler handler : handlers.keySet()) {
            LogLevel l = handlers.get(handler);
            if (l != null && l.ordinal() <= record.getLevel().ordinal()) {
                handler.onLog(record);
            }
        }
    }

    private void log(final LogLevel level, final LogExtras extras, final String message, final Object... args) {
        if (!ready) return;
        // Filtering against minLevel here avoids building records that no handler would accept;
        // dispatch still applies each handler's own level.
        if (level != null && level.ordinal() < minLevel.ordinal()) return;
        final LogRecord record = new LogRecord();
        record.level = level;
        record.message = message;
        record.args = args;
        record.extras = extras;
        record.time = (new Date()).getTime();
        // If several Throwables are passed, the last one wins: args ("id", e1, e2) set e2.
        for (Object obj : args) {
            if (obj instanceof Throwable) {
                record.throwable = (Throwable) obj;
            }
        }
        dispatch(record);
    }


    private void logDebug(String message, LogExtras extras) {
        log(LogLevel.DEBUG, extras, message);
    }

    private void logDebug(String message, Object... args) {
        log(LogLevel.DEBUG, null, message, args);
    }

    private void logInfo(String message, LogExtras extras) {
        log(LogLevel.INFO, extras, message);
    }

    private void logInfo(String message, Object... args) {
        log(LogLevel.INFO, null, message, args);
    }

    /**
     * Overwrites the record's level and bypasses the minLevel filter in log, but still requires
     * ready.
     */
    public final void dispatchWarn(LogRecord record) {
        record.level = LogLevel.WARN;
        dispatch(record);
    }

    private void logWarn(String message, LogExtras extras) {
        log(LogLevel.WARN, extras, message);
    }

    private void logWarn(String message, Object... args) {
        log(LogLevel.WARN, null, message, args);
    }

    public final void dispatchError(LogRecord record) {
        record.level = LogLevel.ERROR;
        dispatch(record);
    }

    private void logError(String message, LogExtras extras) {
        log(LogLevel.ERROR, extras, message);
    }

    private void logError(String message, Object... args) {
        log(LogLevel.ERROR, null, message, args);
    }

    /**
     * CrashReporter sends its crash records through this path, so they reach every handler whose
     * level ordinal is at most FATAL's.
     */
    public final void dispatchFatal(LogRecord record) {
        record.level = LogLevel.FATAL;
        dispatch(record);
    }
}
