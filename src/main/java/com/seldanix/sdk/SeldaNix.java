package com.seldanix.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.seldanix.sdk.command.MessageType;
import com.seldanix.sdk.command.NotificationCommand;
import com.seldanix.sdk.controller.handler.TopicSubscriber;
import com.seldanix.sdk.internal.db.KeyStore;
import com.seldanix.sdk.internal.db.UpstreamMessageDb;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.task.TaskManager;
import com.seldanix.sdk.task.tasks.ServerRegisterTask;
import com.seldanix.sdk.task.tasks.SubscribeTask;
import com.seldanix.sdk.topic.TopicEntry;
import com.seldanix.sdk.upstream2.SendQueue;
import com.seldanix.sdk.upstream2.UpstreamSender;
import com.seldanix.sdk.util.InvalidJsonException;
import com.seldanix.sdk.util.Pack;

import java.util.Collections;
import java.util.List;

/**
 * The SDK's entry points
 */
public final class SeldaNix {
    /**
     * KeyStore key. When true, showNotification drops every notification; an absent value counts
     * as false.
     */
    static final String NOTIFICATIONS_OFF = "notifications_off";

    /**
     * Set by the app to hear about the user's responses to notifications
     */
    public static NotificationListener notificationListener;

    public interface NotificationListener {
        void onNotificationClicked(NotificationData notification);

        void onNotificationButtonClicked(NotificationData notification, NotificationButtonData button);

        void onNotificationDismissed(NotificationData notification);
    }

    public static void initialize(Context context, boolean unusedFlag) {
        // The logger starts first so the later steps can log. Registration is then scheduled,
        // stored upstream messages are passed to resendOutdated with the current time, and the
        // send queue is flushed.
        SeldaNixLogger.init(context);
        TaskManager.getInstance(context).schedule(ServerRegisterTask.class, new Pack(), null);
        UpstreamMessageDb.getInstance(context).resendOutdated(System.currentTimeMillis());
        SendQueue.getInstance(context).flushAll(true);
    }

    public static boolean isSeldaNixInitialized(Context context) {
        // True only at token state 2, which onMessageSent sets once a send is acknowledged.
        return PushConfig.getInstance(context).getTokenState() == 2;
    }

    public static String getId(Context context) {
        // Null until the first token arrives, since setToken creates the id.
        return PushConfig.getInstance(context).getInstanceId();
    }

    public static void setNotificationOff(Context context) {
        KeyStore.getInstance(context).putBoolean(NOTIFICATIONS_OFF, true);
    }

    public static void setNotificationOn(Context context) {
        KeyStore.getInstance(context).putBoolean(NOTIFICATIONS_OFF, false);
    }

    public static void subscribe(Context context, String topic) {
        // A failure is retried in the background and is not reported to the caller.
        updateTopics(context, TopicSubscriber.SUBSCRIBE, Collections.singletonList(new TopicEntry(topic)));
    }

    public static void unsubscribe(Context context, String topic) {
        updateTopics(context, TopicSubscriber.UNSUBSCRIBE, Collections.singletonList(new TopicEntry(topic)));
    }

    /**
     * Subscribes or unsubscribes now; what fails is retried by SubscribeTask
     */
    static void updateTopics(Context context, String action, List<TopicEntry> topics) {
        // handle returns the topics it could not update now; only those are queued for
        // SubscribeTask.
        List<TopicEntry> failed = new TopicSubscriber(context).handle(action, topics);
        if (!failed.isEmpty()) {
            Pack data = new Pack();
            data.put(Constants.decode(""), action);
            data.put(Constants.decode(""), TopicSubscriber.serialize(failed));
            TaskManager.getInstance(context).schedule(SubscribeTask.class, data, null);
        }
    }

    public static void sendSimpleNotifToUser(Context context, String userId, String title, String message) {
        NotificationCommand command = new NotificationCommand();
        command.title = title;
        command.message = message;
        // "t" plus the type code is the key form onMessageReceived parses back into a command.
        sendToUser(context, userId, "t" + MessageType.NOTIFICATION.code, command.toMap());
    }

    public static void sendAdvancedNotifToUser(Context context, String userId, String notificationJson)
            throws InvalidJsonException {
        // The JSON is parsed first, so invalid input throws before anything is sent.
        sendToUser(context, userId, "t" + MessageType.NOTIFICATION.code, Pack.fromString(notificationJson));
    }

    public static void sendCustomJsonToUser(Context context, String userId, String customJson)
            throws InvalidJsonException {
        // Parsed only to validate. The original string, not the Pack, is what gets sent.
        Pack.fromString(customJson);
        sendToUser(context, userId, "custom_content", customJson);
    }

    private static void sendToUser(Context context, String userId, String key, Object value) {
        Pack data = new Pack();
        data.put("user_id", userId);
        data.put(key, value);
        // The payload goes out with user_id beside its single key.
        new UpstreamSender(context).sendWithFallback(data);
    }

    public static void createNotificationChannel(Context context, String channelId, String channelName,
                                                 String channelDescription, int channelImportance,
                                                 boolean enableLights, boolean enableVibration, boolean showBadge,
                                                 int lockScreenVisibility, long[] vibrationPattern) {
        // Channels exist only from API 26; on older devices this and removeNotificationChannel do
        // nothing.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(channelId, channelName, channelImportance);
        channel.setDescription(channelDescription);
        channel.enableLights(enableLights);
        channel.enableVibration(enableVibration);
        channel.setShowBadge(showBadge);
        channel.setLockscreenVisibility(lockScreenVisibility);
        channel.setVibrationPattern(vibrationPattern);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    public static void removeNotificationChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).deleteNotificationChannel(channelId);
    }

    /**
     * Returns the FCM client; PushException when the app's manifest has no sender id
     */
    public static FirebaseMessaging getMessaging(Context context, PushConfig config) throws PushException {
        // Only the presence of the sender id is checked; its value is not passed to
        // FirebaseMessaging.
        if (config.getSenderId() == null) {
            throw new PushException("No FCM sender id: add the meta-data com.seldanix.sdk.sender_id to the manifest");
        }
        return FirebaseMessaging.getInstance();
    }

    public static FcmHandler getFcmHandler(Context context) {
        // Each call returns a new handler over the application context.
        return new FcmHandler(context);
    }
}
