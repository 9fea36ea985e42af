/*
 * Wraps one private SharedPreferences file as a process-wide singleton with typed getters and
 * setters, plus JSON storage through Pack. getInstance creates the instance lazily with
 * double-checked locking on a volatile field. The Context passed on the first call decides which
 * preferences are opened, and Contexts from later calls are ignored. Every write goes through
 * apply(), which updates the in-memory values at once and saves to disk asynchronously.
 */
package com.seldanix.sdk.internal.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldanix.sdk.util.InvalidJsonException;
import com.seldanix.sdk.util.Pack;

public class KeyStore {
    private static volatile KeyStore instance;
    public SharedPreferences prefs;

    private KeyStore(Context context) {
        prefs = context.getSharedPreferences("com.seldanix.sdk.keystore", Context.MODE_PRIVATE);
    }

    public static KeyStore getInstance(Context context) {
        if (instance == null) {
            synchronized (KeyStore.class) {
                if (instance == null) {
                    instance = new KeyStore(context);
                }
            }
        }
        return instance;
    }

    public final String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public final int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public final synchronized long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public final boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Returns null both when the key is missing and when the stored text is not valid JSON.
     */
    public final Pack getJson(String key) {
        String str = getString(key, null);
        if (str == null) {
            return null;
        }
        try {
            return Pack.fromString(str);
        } catch (InvalidJsonException e) {
            return null;
        }
    }

    public final void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public final void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public final synchronized void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public final void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * The value must not be null; it is stored as JSON text and can be read back with getJson.
     */
    public final void putJson(String key, Pack value) {
        prefs.edit().putString(key, value.toJson().toString()).apply();
    }

    public final void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
