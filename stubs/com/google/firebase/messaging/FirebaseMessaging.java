// Stand-in for Firebase Cloud Messaging's client: the real one only works through Google Play
// services and Google's servers, which no machine here has. It does the client's work locally:
// one token made and kept, the set of subscribed topics, the sent messages in order. Each call
// is logged with tag "FCM" so that a run can read what reached FCM.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class FirebaseMessaging {
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static FirebaseMessaging instance;

    private String token;
    private final Set<String> topics = new LinkedHashSet<>();
    private final List<RemoteMessage> sent = new ArrayList<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Returns the token at once. FCM's own getToken returns a Task that completes later.
     */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            Log.i("FCM", "token " + token);
        }
        return token;
    }

    public synchronized void send(RemoteMessage message) {
        if (message.getTo() == null || message.getTo().isEmpty()) {
            throw new IllegalArgumentException("Missing 'to'");
        }
        sent.add(message);
        Log.i("FCM", "send #" + sent.size() + " to=" + message.getTo() + " id=" + message.getMessageId()
                + " data=" + message.getData());
    }

    public synchronized void subscribeToTopic(String topic) {
        checkTopic(topic);
        topics.add(topic);
        Log.i("FCM", "subscribe " + topic + " topics=" + topics);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        checkTopic(topic);
        topics.remove(topic);
        Log.i("FCM", "unsubscribe " + topic + " topics=" + topics);
    }

    private static void checkTopic(String topic) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
    }
}
