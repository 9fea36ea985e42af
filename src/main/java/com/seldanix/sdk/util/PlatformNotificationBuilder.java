/*
 * Turns one NotificationCommand into an Android Notification with the platform
 * Notification.Builder. On Android O and later it first picks a channel id from campaignId,
 * hasSoundUrl and ledColor, and creates a matching channel when needed. It then wires the tap and
 * dismiss intents to NotificationActionTask through TaskManager and sets layout, style, icons,
 * lights, buttons, sound and priority, in the same way as the compat variant. The big-picture
 * style is built in createBigPictureStyle. A SecurityException during an image download is logged
 * and that image skipped, but a download returning null still throws DownloadException. Priority
 * is mapped from -2..2 onto the platform constants.
 */
package com.seldanix.sdk.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.RemoteViews;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.R;
import com.seldanix.sdk.action.ContextCallback;
import com.seldanix.sdk.command.NotificationCommand;
import com.seldanix.sdk.internal.exceptions.DownloadException;
import com.seldanix.sdk.task.TaskManager;
import com.seldanix.sdk.task.tasks.NotificationActionTask;
import com.seldanix.sdk.upstream2.BitmapDownloader;

public final class PlatformNotificationBuilder extends NotificationBuilder {
    /**
     * Only the constructor assigns these fields; build and all helpers read them, so one instance
     * serves one notification id and one message.
     */
    private NotificationCommand message;
    private Context context;
    private int notificationId;

    public PlatformNotificationBuilder(Context context, NotificationCommand message, int notificationId) {
        this.context = context;
        this.message = message;
        this.notificationId = notificationId;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final Notification build() throws DownloadException {
        Notification.Builder builder = new Notification.Builder(context);

        // The channel is settled before anything else. A non-empty campaignId is used as-is and no
        // channel is created for it; otherwise one of four ids is built from hasSoundUrl and
        // ledColor, and createChannel makes that channel on first use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null != message.campaignId && !message.campaignId.isEmpty()) {
                builder.setChannelId(message.campaignId);

            } else if (message.hasSoundUrl() && message.ledColor != 0) {
                // silent channel with its own light color
                builder.setChannelId("__seldanix_notif_silent_channel_id" + message.ledColor);
                // The color is appended so that each color gets its own channel, because
                // createChannel never alters an existing one. Example: ledColor 0xFFFF0000 is the
                // int -65536, giving "__seldanix_notif_silent_channel_id-65536".
                createChannel("__seldanix_notif_silent_channel_id" + message.ledColor,
                        "Alternative Channel", true, message.ledColor);
            } else if (message.hasSoundUrl() && message.ledColor == 0) {
                // silent channel without light color
                builder.setChannelId("__seldanix_notif_silent_channel_id");
                // Passing silent as true makes createChannel clear this channel's sound.
                createChannel("__seldanix_notif_silent_channel_id",
                        "Alternative Channel", true, 0);
            } else if (!message.hasSoundUrl() && message.ledColor != 0) {
                // channel with sound and its own light color
                builder.setChannelId("__seldanix_notif_channel_id" + message.ledColor);
                // These channels keep the default channel sound. Their display name comes from
                // Constants.decode.
                createChannel("__seldanix_notif_channel_id" + message.ledColor,
                        Constants.decode(""), false, message.ledColor);
            } else if (!message.hasSoundUrl() && message.ledColor == 0) {
                // channel with sound, without light color
                builder.setChannelId("__seldanix_notif_channel_id");
                createChannel("__seldanix_notif_channel_id",
                        Constants.decode(""), false, 0);
            }
        }

        // A body tap sends the message-level callback with no action info. The fresh request code
        // stops it from matching an earlier PendingIntent whose Intent differs only in extras.
        PendingIntent contentIntent = PendingIntent.getService(context, IdGenerator.nextId(), createActionIntent(message.callback, null), PendingIntent.FLAG_UPDATE_CURRENT);
        int deleteRequestCode = IdGenerator.nextId();
        // Dismissal carries the ids and extras, but no callback or action info.
        Pack deleteData = new Pack();
        deleteData.put(Constants.decode(""), String.valueOf(notificationId));
        deleteData.put(Constants.decode(""), message.messageId);
        deleteData.put(Constants.decode(""), Constants.decode(""));
        deleteData.put("data", buildExtras());
        PendingIntent deleteIntent = PendingIntent.getService(context, deleteRequestCode, TaskManager.getInstance(context).createIntent(NotificationActionTask.class,
                deleteData), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent);



        // A non-empty background image uses the custom layout instead of title and text; a null
        // download throws.
        if (message.backgroundImageUrl != null && !message.backgroundImageUrl.isEmpty()) {
            RemoteViews contentView = new RemoteViews(context.getPackageName(),
                    R.layout.seldanix_custom_notification);

            Bitmap bitmap = BitmapDownloader.downloadBitmap(message.backgroundImageUrl);
            if (bitmap != null) {
                contentView.setImageViewBitmap(R.id.seldanix_notif_bkgrnd_image, bitmap);
            } else {
                throw new DownloadException("Downloading seldanix_custom_notification big icon failed");
            }
            builder.setContent(contentView);
        } else {
            builder.setContentTitle(message.title);
            builder.setContentText(message.message);
        }


        if (message.ticker != null && !message.ticker.isEmpty()) {
            builder.setTicker(message.ticker);
        }

        Notification.Style style = null;
        if (message.imageUrl != null && !message.imageUrl.isEmpty()) {
            // A non-empty imageUrl always wins over big text; the downloads and their error
            // handling live in the helper.
            style = createBigPictureStyle();
        } else if ((message.bigTitle != null && !message.bigTitle.isEmpty()) ||
                (message.bigContent != null && !message.bigContent.isEmpty())) {
            // The big-text style takes whichever of bigTitle and bigContent is non-empty, falling
            // back to title or message for the other. Example: bigContent "Details..." with no
            // bigTitle shows title over "Details...".
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            if (message.bigTitle != null && !message.bigTitle.isEmpty()) {
                bigTextStyle.setBigContentTitle(message.bigTitle);
            } else {
                bigTextStyle.setBigContentTitle(message.title);
            }
            if (message.bigContent != null && !message.bigContent.isEmpty()) {
                bigTextStyle.bigText(message.bigContent);
            } else {
                bigTextStyle.bigText(message.message);
            }
            if (message.summary != null && !message.summary.isEmpty())
                bigTextStyle.setSummaryText(message.summary);
            style = bigTextStyle;
        }

        if (style != null) {
            builder.setStyle(style);
        }

        // silent notification: R.drawable.ic_seldanix
        boolean hasLargeIcon = (null != message.iconUrl && !message.iconUrl.isEmpty());

        // Small-icon precedence: the SDK drawable for silent messages, then the drawable named by
        // smallIcon, then ic_silhouette, then the launcher icon.
        if (message.silent) {
            builder.setSmallIcon(R.drawable.ic_seldanix);
        } else if (message.smallIcon != null && !message.smallIcon.isEmpty()) {
            // Hyphens and spaces become underscores before lookup, so "bell-ring icon" resolves as
            // bell_ring_icon. If no such drawable exists, no small icon is set in this branch.
            String iconName = message.smallIcon.replaceAll("[- ]", "_");
            int icon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());

            if (icon > 0)
                builder.setSmallIcon(icon);
        } else {
            boolean isLollipopAndUp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

            int icon = context.getResources().getIdentifier("ic_silhouette", "drawable", context.getPackageName());
            if (isLollipopAndUp && icon > 0) {
                builder.setSmallIcon(icon);
            } else {
                builder.setSmallIcon(context.getApplicationInfo().icon);
            }
        }

        if (hasLargeIcon) {
            // Only SecurityException is caught. The DownloadException thrown for a null bitmap is
            // not, so it still ends the build.
            try {
                Bitmap bitmap;
                bitmap = BitmapDownloader.downloadBitmap(message.iconUrl);
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap);
                } else {
                    throw new DownloadException("Downloading seldanix_custom_notification large image icon failed");
                }
            } catch (SecurityException e) {
                Log.w("SeldaNix", "Could not retrieve icon, probably due to missing INTERNET permission", e);
            }
        }

        // ledColor 0 means no lights. On Android O and later the channel's light settings from
        // createChannel apply.
        if (message.ledColor != 0)
            builder.setLights(message.ledColor, message.ledOnMs, message.ledOffMs);

        addActions(builder);

        // The default sound is set only when soundUrl fails StringUtil.isValidUrl.
        if (!StringUtil.isValidUrl(message.soundUrl)) {
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        // localOnly maps to an ongoing notification.
        builder.setOngoing(message.localOnly);

        // Priority ranges from -2 to +2
        switch (message.priority) {
            // Values -2 through 2 map one-to-one onto PRIORITY_MIN through PRIORITY_MAX.
            case -2:
                builder.setPriority(Notification.PRIORITY_MIN);
                break;
            case -1:
                builder.setPriority(Notification.PRIORITY_LOW);
                break;
            case 0:
                builder.setPriority(Notification.PRIORITY_DEFAULT);
                break;
            case 1:
                builder.setPriority(Notification.PRIORITY_HIGH);
                break;
            case 2:
                builder.setPriority(Notification.PRIORITY_MAX);
                break;
            // Any other value, such as 3 or -5, also gets PRIORITY_MAX.
            default:
                builder.setPriority(Notification.PRIORITY_MAX);
                break;
        }

        // On Android O and later the channel's importance governs, not this priority.
        return builder.build();
    }


    /**
     * Creates and returns a BigPictureStyle constructed from the message object.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification.Style createBigPictureStyle() throws DownloadException {
        // Title and summary are set only when non-empty. The style is returned even if both
        // downloads were skipped, and build still applies it.
        Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
        if (message.bigTitle != null && !message.bigTitle.isEmpty())
            bigPictureStyle.setBigContentTitle(message.bigTitle);

        if (message.summary != null && !message.summary.isEmpty())
            bigPictureStyle.setSummaryText(message.summary);

        Bitmap bitmap = null;

        // A SecurityException from the large-icon download is logged and the icon skipped, while a
        // null bitmap throws DownloadException to the caller of build.
        if (message.bigIconUrl != null && !message.bigIconUrl.isEmpty()) {
            try {
                bitmap = BitmapDownloader.downloadBitmap(message.bigIconUrl);
                if (null != bitmap) {
                    bigPictureStyle.bigLargeIcon(bitmap);
                } else {
                    throw new DownloadException("Downloading seldanix_custom_notification big icon failed");
                }
            } catch (SecurityException e) {
                Log.w("SeldaNix", "Could not download icon, probably due to missing INTERNET permission", e);
            }
        }

        // The picture download follows the same rules: a SecurityException is logged and skipped,
        // and a null bitmap throws.
        if (message.imageUrl != null && !message.imageUrl.isEmpty()) {
            try {
                bitmap = BitmapDownloader.downloadBitmap(message.imageUrl);
                if (null != bitmap) {
                    bigPictureStyle.bigPicture(bitmap);
                } else {
                    throw new DownloadException("Downloading seldanix_custom_notification image failed");
                }
            } catch (SecurityException e) {
                Log.w("SeldaNix", "Could not download image, probably due to missing INTERNET permission", e);
            }
        }

        return bigPictureStyle;
    }

    /**
     * Creates a notification channel with the given id unless it already exists.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel(String channelID, String channelName, boolean silent, int flashColor) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is looked up first, and an existing one is left as it is. The sound and
        // light settings from its first creation therefore persist for that id.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelID);
        if (null == notificationChannel) {
            // Every channel made here gets high importance.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(channelID, channelName, importance);
            if (silent) {
                // Clearing the sound with null makes the channel silent.
                notificationChannel.setSound(null, null);
            }
            // A flashColor of 0 leaves lights disabled on the new channel.
            if (0 != flashColor) {
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(flashColor);
            }
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void addActions(Notification.Builder builder) {
        if (message.actions == null)
            return;
        PendingIntent contentIntent;
        for (NotificationCommand.NotificationAction action : message.actions) {
            // If IconResolver returns 0, the ic_empty drawable is used instead.
            int icon = IconResolver.resolve(context, action.iconName);
            if (icon == 0)
                icon = context.getResources().getIdentifier("ic_empty", "drawable", context.getPackageName());

            // Each button gets a fresh request code and flags 0. Its Intent carries the action's
            // JSON beside the callback.
            contentIntent = PendingIntent.getService(context, IdGenerator.nextId(), createActionIntent(action.callback, action.toJson()), 0);
            builder.addAction(icon, action.title, contentIntent);
        }
    }

    /**
     * Used by both the body tap (actionInfo null) and the buttons. The callback is serialized only
     * when non-null, and "data" carries the buildExtras fields.
     */
    private Intent createActionIntent(ContextCallback callback, Pack actionInfo) {
        Pack data = new Pack();
        if (callback != null) {
            data.put(Constants.decode(""), callback.serialize());
        }
        data.put(Constants.decode(""), String.valueOf(notificationId));
        data.put(Constants.decode(""), message.messageId);
        data.put(Constants.decode(""), Constants.decode(""));
        data.put(Constants.decode(""), actionInfo);
        data.put("data", buildExtras());
        return TaskManager.getInstance(context).createIntent(NotificationActionTask.class, data);
    }

    /**
     * Title and content are put unconditionally, and the other fields only when non-null. buttons
     * lists each action's JSON in order.
     */
    private Pack buildExtras() {
        Pack pack = new Pack();
        pack.put("title", message.title);
        pack.put("content", message.message);
        if (message.bigTitle != null)
            pack.put("bigTitle", message.bigTitle);
        if (message.bigContent != null)
            pack.put("bigContent", message.bigContent);
        if (message.summary != null)
            pack.put("summary", message.summary);
        if (message.extras != null)
            pack.put("json", message.extras.toJson().toString());
        if (message.iconUrl != null) {
            pack.put("iconUrl", message.iconUrl);
        }
        if (message.imageUrl != null)
            pack.put("imageUrl", message.imageUrl);

        if (message.actions != null) {
            JsonArray buttons = new JsonArray();
            for (NotificationCommand.NotificationAction action : message.actions)
                buttons.add(action.toJson());
            pack.put("buttons", buttons);
        }
        return pack;
    }


}
