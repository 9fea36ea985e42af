package com.seldanix.sdk;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;
import com.seldanix.sdk.activities.WebviewActivity;
import com.seldanix.sdk.command.DownstreamMessage;
import com.seldanix.sdk.command.MessageType;
import com.seldanix.sdk.command.NotificationCommand;
import com.seldanix.sdk.command.UpdateConfigCommand;
import com.seldanix.sdk.command.UpdateSubscriptionsCommand;
import com.seldanix.sdk.command.UserSentryConfigCommand;
import com.seldanix.sdk.command.VersionedCommand;
import com.seldanix.sdk.command.WebviewNotShowCommand;
import com.seldanix.sdk.controller.handler.TopicSubscriber;
import com.seldanix.sdk.internal.db.KeyStore;
import com.seldanix.sdk.internal.db.UpstreamMessageDb;
import com.seldanix.sdk.internal.exceptions.DownloadException;
import com.seldanix.sdk.internal.log.LogExtras;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.task.TaskManager;
import com.seldanix.sdk.task.tasks.ServerRegisterTask;
import com.seldanix.sdk.upstream2.UpstreamSender;
import com.seldanix.sdk.util.CompatNotificationBuilder;
import com.seldanix.sdk.util.IdGenerator;
import com.seldanix.sdk.util.InvalidJsonException;
import com.seldanix.sdk.util.JsonArray;
import com.seldanix.sdk.util.NotificationBuilder;
import com.seldanix.sdk.util.Pack;
import com.seldanix.sdk.util.PackConverter;
import com.seldanix.sdk.util.PermissionUtil;
import com.seldanix.sdk.util.PlatformNotificationBuilder;
import com.seldanix.sdk.util.WakeLockUtil;

import java.util.Map;

/**
 * Handles what FCM delivers: tokens, acknowledgements and the commands in messages
 */
public final class FcmHandler {
    /**
     * Always the application context, so holding it does not keep an activity alive.
     */
    private final Context context;

    FcmHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The token is stored as state 1 (not yet registered) and registration is scheduled;
     * onMessageSent moves it on to 2.
     */
    public void onNewToken(String token) {
        PushConfig config = PushConfig.getInstance(context);
        config.setToken(token);
        config.setTokenState(1);
        TaskManager.getInstance(context).schedule(ServerRegisterTask.class, new Pack(), null);
    }

    /**
     * Handles the commands in the message; false when it holds none, for the app to handle it
     */
    public boolean onMessageReceived(RemoteMessage message) {
        Pack data = PackConverter.fromStringMap(message.getData());
        UpstreamMessageDb db = UpstreamMessageDb.getInstance(context);
        // Checked once, before the loop. A redelivered message ID marks every command in it as
        // already handled, so none of them runs twice.
        boolean seen = db.containsMessage(message.getMessageId());
        boolean handled = false;
        for (String key : data.keySet()) {
            MessageType type;
            try {
                // keys whose rest after the first char is a number hold commands
                type = key.isEmpty() ? null : MessageType.fromCode(Integer.parseInt(key.substring(1)));
            } catch (NumberFormatException e) {
                // A key of one char, or one whose rest is not a number (e.g. "user_id"), is app
                // data: skipped without counting as handled. Example: "t1" parses to code 1.
                continue;
            }
            Pack commandData = data.getPack(key, null);
            // A numeric key with no known type or no nested pack is logged, and does not set
            // handled.
            if (type == null || commandData == null) {
                SeldaNixLogger.warn("Unknown command in message", new LogExtras("key", key));
                continue;
            }
            // Set even for a duplicate, so the app is never handed a message the SDK already ran.
            handled = true;
            if (seen) {
                SeldaNixLogger.debug("Message already handled", new LogExtras("Message ID", message.getMessageId()));
                continue;
            }
            // Recorded before the command runs, so a command that throws is not run again on
            // redelivery.
            db.insertMessageOfType(message.getMessageId(), type.code);
            DownstreamMessage command = type.parser.parse(commandData);
            command.messageId = message.getMessageId();
            handle(command);
        }
        return handled;
    }

    /**
     * Types not listed in the switch are ignored.
     */
    private void handle(DownstreamMessage command) {
        KeyStore keyStore = KeyStore.getInstance(context);
        switch (command.getType()) {
            case NOTIFICATION:
                showNotification((NotificationCommand) command);
                break;
            case UPDATE_CONFIG:
                UpdateConfigCommand update = (UpdateConfigCommand) command;
                Pack config = update.getConfig();
                String removed = update.getRemoved();
                if (config != null) {
                    // Integers, longs and booleans keep their type. Anything else is stored as its
                    // String.valueOf text, so a null value becomes "null".
                    for (Map.Entry<String, Object> entry : config.entrySet()) {
                        Object value = entry.getValue();
                        if (value instanceof Integer) {
                            keyStore.putInt(entry.getKey(), (Integer) value);
                        } else if (value instanceof Long) {
                            keyStore.putLong(entry.getKey(), (Long) value);
                        } else if (value instanceof Boolean) {
                            keyStore.putBoolean(entry.getKey(), (Boolean) value);
                        } else {
                            keyStore.putString(entry.getKey(), String.valueOf(value));
                        }
                    }
                }
                // Removals run after the puts, so a key that is both set and listed as removed
                // ends up removed.
                if (removed != null) {
                    try {
                        // Each array element becomes a key through String.valueOf, so [1] removes
                        // the key "1".
                        for (Object key : JsonArray.fromString(removed)) {
                            keyStore.remove(String.valueOf(key));
                        }
                    } catch (InvalidJsonException e) {
                        SeldaNixLogger.warn("Invalid list of removed config keys", e);
                    }
                }
                break;
            case UPDATE_SUBSCRIPTIONS:
                UpdateSubscriptionsCommand subscriptions = (UpdateSubscriptionsCommand) command;
                // Subscriptions are handled before unsubscriptions.
                SeldaNix.updateTopics(context, TopicSubscriber.SUBSCRIBE, subscriptions.subscribe);
                SeldaNix.updateTopics(context, TopicSubscriber.UNSUBSCRIBE, subscriptions.unsubscribe);
                break;
            case CONFIG_USER_SENTRY:
                UserSentryConfigCommand sentry = (UserSentryConfigCommand) command;
                keyStore.putString("user_sentry_report_dsn", sentry.message);
                keyStore.putInt(Constants.decode(""), sentry.percent);
                break;
            case WEBVIEW_NOT_SHOW_NOTIFICATION:
                WebviewNotShowCommand webview = (WebviewNotShowCommand) command;
                Intent intent = new Intent(context, WebviewActivity.class);
                intent.setAction("com.seldanix.sdk.SHOW_WEBVIEW");
                intent.putExtra(Constants.decode(""), webview.title);
                intent.putExtra(Constants.decode(""), webview.body);
                // NEW_TASK is needed because the application context has no task to start the
                // activity in.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
        }
    }

    private void showNotification(NotificationCommand command) {
        // Short-circuit order matters: markOnce is reached only when notifications are on and the
        // version fits, so a skipped message does not use up its single showing.
        if (KeyStore.getInstance(context).getBoolean(SeldaNix.NOTIFICATIONS_OFF, false)
                || (command.hasMinVersion() && command.isNewerThanInstalled(context))
                || (command.showOnce && !VersionedCommand.markOnce(context))) {
            SeldaNixLogger.debug("Notification not shown", new LogExtras("Message ID", command.messageId));
            return;
        }
        // A fresh id per notification, so a new one is added beside earlier ones instead of
        // replacing them.
        int id = IdGenerator.nextId();
        // API 21 and up use the platform builder; older devices use the compat one.
        NotificationBuilder builder = Build.VERSION.SDK_INT >= 21
                ? new PlatformNotificationBuilder(context, command, id)
                : new CompatNotificationBuilder(context, command, id);
        // build() can throw DownloadException. The notification is then dropped and no wake
        // follows.
        try {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
        } catch (DownloadException e) {
            SeldaNixLogger.warn("Notification not shown: " + e.getMessage(), e);
            return;
        }
        // Silent notifications never wake the device, and no wake is tried without WAKE_LOCK.
        if (!command.silent && PermissionUtil.hasPermission(context, Manifest.permission.WAKE_LOCK)) {
            WakeLockUtil.wakeBriefly(context);
        }
    }

    /**
     * FCM acknowledged an upstream message: it is no longer kept, and registration is done
     */
    public void onMessageSent(String messageId) {
        // Any acknowledged send counts as proof of registration: state 1 moves to 2, while 0 and 2
        // stay as they are.
        UpstreamMessageDb.getInstance(context).deleteMessage(messageId);
        PushConfig config = PushConfig.getInstance(context);
        if (config.getTokenState() == 1) {
            config.setTokenState(2);
        }
    }

    public void onSendError(String messageId, Exception exception) {
        SeldaNixLogger.warn("FCM could not send message " + messageId, exception);
        // Only a message still stored is resent through the fallback; an unknown ID is only
        // logged.
        Pack message = UpstreamMessageDb.getInstance(context).getMessage(messageId);
        if (message != null) {
            new UpstreamSender(context).sendWithFallback(message);
        }
    }

    public void onDeletedMessages() {
        // Only logs; the lost messages are not fetched again.
        SeldaNixLogger.warn("FCM deleted messages that could not be delivered in time");
    }
}
