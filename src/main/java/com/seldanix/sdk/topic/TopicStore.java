/*
 * Keeps subscribed topics as one JSON pack in the KeyStore, each topic mapped to "1"; updateTopic
 * reads, edits and writes back that pack, while the lazy singleton holds no state.
 */
package com.seldanix.sdk.topic;

import android.content.Context;

import com.seldanix.sdk.internal.db.KeyStore;
import com.seldanix.sdk.util.Pack;

public class TopicStore {
    private static volatile TopicStore instance;

    private TopicStore() {
    }

    public static TopicStore getInstance() {
        if (instance == null) {
            synchronized (TopicStore.class) {
                if (instance == null) {
                    instance = new TopicStore();
                }
            }
        }
        return instance;
    }

    // operation 0 subscribes, 1 unsubscribes
    public static void updateTopic(Context context, String valueKey, int operation) {
        Pack pack = KeyStore.getInstance(context).getJson("$#topics");
        if (pack == null) {
            pack = new Pack();
        }
        // Subscribing a topic already present leaves it untouched; any operation other than 0 or 1
        // still rewrites the unchanged pack.
        if (operation == 0 && pack.getString(valueKey, null) == null) {
            pack.put(valueKey, "1");
        } else if (operation == 1) {
            pack.remove(valueKey);
        }
        KeyStore.getInstance(context).putJson("$#topics", pack);
    }

}
