package com.seldanix.sdk.task.tasks;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.NotificationButtonData;
import com.seldanix.sdk.NotificationData;
import com.seldanix.sdk.SeldaNix;
import com.seldanix.sdk.action.ActionType;
import com.seldanix.sdk.upstream.NotificationMessage;
import com.seldanix.sdk.util.IdGenerator;
import com.seldanix.sdk.util.DeviceInfo;
import com.seldanix.sdk.util.ConnectivityException;
import com.seldanix.sdk.util.Pack;
import com.seldanix.sdk.internal.log.LogExtras;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.upstream2.SendQueue;
import com.seldanix.sdk.task.Task;
import com.seldanix.sdk.task.TaskResult;

public class NotificationActionTask implements Task {
    @Override
    public int run(Context context, Pack task) {
        // Attempt to cancel the notification this action belongs to
        try {
            int notifId = Integer.parseInt(task.getString(Constants.decode(""), null));
            NotificationManager manager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(notifId);
            }

            if (!task.getString(Constants.decode(""), "").equals(Constants.decode(""))) {
                // Close system dialogs
                Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                i.setPackage(context.getPackageName());
                context.sendBroadcast(i);
            }

        } catch (NumberFormatException ignore) {
        }

        // Handle action sent with tasks
        Pack action = task.getPack(Constants.decode(""), null);
        if (action != null) {
            String actionType = action.getString(Constants.decode(""), null);
            if (actionType != null) {
                ActionType type = ActionType.fromName(actionType);
                if (type == null) {
                    SeldaNixLogger.error("Attempted to handle invalid Action Type: %s",
                            actionType);
                } else {
                    type.parser.parse(action).execute(context);
                }
            }
        }

        // Handle data after an action execution
        Pack content = task.getPack("data", new Pack());

        String messageId = task.getString(Constants.decode(""), "");
        String responseAction = task.getString(Constants.decode(""), "");
        Pack notifBtn = task.getPack(Constants.decode(""), new Pack());
        NotificationButtonData buttonData = NotificationButtonData.fromPack(notifBtn);

        String id = "";

        try {
            String []parts = messageId.split("");

            if (parts.length > 0) {
                id = parts[parts.length - 1];
            }
        } catch (Exception e) {
            SeldaNixLogger.warn("Could not set notification id",
                    new LogExtras("Message ID", messageId,
                            "Cause", e.getMessage()));
        }

        Integer buttonId = null;

        try {
            buttonId = buttonData.getId();

        } catch (NumberFormatException ignore) {}

        // Handle the notification being clicked/tapped
        if (responseAction.equals(Constants.decode(""))) {
            SeldaNixLogger.debug("Notification Clicked",
                    new LogExtras("Message ID", messageId,
                            "Button Clicked", buttonData.toString(),
                            "NotificationContent", content.toJson().toString()));

            Intent notifClick = new Intent();
            notifClick.setPackage(context.getPackageName());

            if (!id.isEmpty()) {
                notifClick.putExtra("", id);
            }

            if (buttonData.getId() != -1 && !notifBtn.isEmpty()) {
                if (SeldaNix.notificationListener != null) {
                    SeldaNix.notificationListener.onNotificationButtonClicked(
                            NotificationData.fromPack(content), buttonData);
                }
                notifClick.setAction(context.getPackageName() + ".pushpoleco.NOTIF_BTN_CLICKED");
                notifClick.putExtra("seldanix_notif_btn_id", buttonData.getId());
            } else {
                if (SeldaNix.notificationListener != null) {
                    SeldaNix.notificationListener.onNotificationClicked(NotificationData.fromPack(content));
                }
                notifClick.setAction(context.getPackageName() + ".pushpoleco.NOTIF_CLICKED");
            }

            context.sendBroadcast(notifClick);

        } else if (responseAction.equals(Constants.decode(""))) {
            // Handle the notification being dismissed
            SeldaNixLogger.debug("Notification Dismissed",
                    new LogExtras("Message ID", messageId,
                            "NotificationContent", content.toJson().toString()));

            if (SeldaNix.notificationListener != null) {
                SeldaNix.notificationListener.onNotificationDismissed(NotificationData.fromPack(content));
            }

            Intent notifDismiss = new Intent();
            notifDismiss.setPackage(context.getPackageName());

            if (!id.isEmpty()) {
                notifDismiss.putExtra("", id);
            }
            notifDismiss.setAction(context.getPackageName() + ".pushpoleco.NOTIF_DISMISSED");
            notifDismiss.putExtra("data", content);
            context.sendBroadcast(notifDismiss);
        } else {
            SeldaNixLogger.warn("Invalid RESPONSE_ACTION on notification",
                    new LogExtras("Message ID", messageId,
                            responseAction, responseAction));
        }

        // Send a receipt for the notification response
        NotificationMessage msg = new NotificationMessage();
        msg.id = IdGenerator.generate(15);
        msg.messageId = messageId;
        msg.responseAction = responseAction;
        msg.buttonId = buttonId;

        Pack pack = msg.toMap();
        String networkState = Constants.decode("");
        try {
            networkState = DeviceInfo.getNetworkState(context);
        } catch (ConnectivityException ignore) {

        }

        if (Constants.decode("").equals(networkState)) {
            pack.put(Constants.decode(""), Constants.decode(""));
        } else if (!Constants.decode("").equals(networkState)) {
            pack.put(Constants.decode(""), Constants.decode(""));
            pack.put(Constants.decode(""), networkState);
        } else {
            pack.put(Constants.decode(""), networkState);
        }

        SendQueue.getInstance(context).savePack(Constants.decode(""), pack);

        return TaskResult.SUCCESS;
    }
}
