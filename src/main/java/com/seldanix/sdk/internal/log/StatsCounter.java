package com.seldanix.sdk.internal.log;

import android.content.Context;

import com.seldanix.sdk.internal.db.KeyStore;

public final class StatsCounter {

    public static synchronized void increment(Context context, String key) {
        KeyStore keyStore = KeyStore.getInstance(context);
        keyStore.putInt(key, keyStore.getInt(key, 0) + 1);
    }
}
