package com.seldanix.sdk.controller.handler;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.seldanix.sdk.PushConfig;
import com.seldanix.sdk.PushException;
import com.seldanix.sdk.SeldaNix;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.topic.TopicEntry;
import com.seldanix.sdk.topic.TopicStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscribes to and unsubscribes from FCM topics
 */
public final class TopicSubscriber {
    /**
     * Any action other than this value, including null, subscribes.
     */
    public static final String SUBSCRIBE = "subscribe";
    public static final String UNSUBSCRIBE = "unsubscribe";
    private final Context context;

    public TopicSubscriber(Context context) {
        this.context = context;
    }

    /**
     * Unsubscribes when the action is UNSUBSCRIBE, else subscribes; returns the topics that failed
     */
    public List<TopicEntry> handle(String action, List<TopicEntry> topics) {
        // Compared once, so every topic in the call gets the same operation.
        final boolean unsubscribe = UNSUBSCRIBE.equals(action);
        final List<TopicEntry> failed = new ArrayList<>();
        for (TopicEntry topic : topics) {
            try {
                // Fetched inside the try so a PushException marks only this topic failed and the
                // loop continues with the next one.
                FirebaseMessaging messaging = SeldaNix.getMessaging(context, PushConfig.getInstance(context));
                if (unsubscribe) {
                    // The subscribe and unsubscribe calls return Tasks and do not wait for the
                    // server, so the store is updated once the request is queued, not when it
                    // completes.
                    messaging.unsubscribeFromTopic(topic.key);
                } else {
                    messaging.subscribeToTopic(topic.key);
                }
                // The stored state is 1 after an unsubscribe and 0 after a subscribe; it is
                // written only when the call above did not throw.
                TopicStore.updateTopic(context, topic.key, unsubscribe ? 1 : 0);
            } catch (PushException | RuntimeException e) {
                SeldaNixLogger.warn("Updating topic " + topic.key + " failed", e);
                failed.add(topic);
            }
        }
        // Empty when every topic succeeded, and also for an empty input list.
        return failed;
    }

    /**
     * Joins the topics' keys with the separator SubscribeTask splits on
     */
    public static String serialize(List<TopicEntry> topics) {
        List<String> keys = new ArrayList<>();
        for (TopicEntry topic : topics) {
            keys.add(topic.key);
        }
        return TextUtils.join("", keys);
    }
}
