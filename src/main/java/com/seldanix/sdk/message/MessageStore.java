package com.seldanix.sdk.message;

import android.content.Context;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.internal.db.KeyStore;
import com.seldanix.sdk.util.Pack;

/**
 * Keeps messages that could not be sent in KeyStore until a task sends them
 */
public final class MessageStore {
    private static final MessageStore instance = new MessageStore();

    public static MessageStore getInstance() {
        return instance;
    }

    public static String toKey(String messageId) {
        return "stored_message_" + messageId;
    }

    public final void storeUpstream(Context context, Pack pack, String messageId) {
        pack.put(Constants.decode(""), MessageDirection.UPSTREAM.name());
        KeyStore.getInstance(context).putJson(toKey(messageId), pack);
    }

    public static final class NoPackStoredException extends Exception {
        public NoPackStoredException(String messageId) {
            super("No message stored with id " + messageId);
        }
    }
}
