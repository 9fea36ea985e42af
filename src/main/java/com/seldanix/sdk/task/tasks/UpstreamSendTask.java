package com.seldanix.sdk.task.tasks;

import android.content.Context;
import android.util.Log;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.PushException;
import com.seldanix.sdk.internal.db.KeyStore;
import com.seldanix.sdk.internal.log.LogExtras;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.message.MessageDirection;
import com.seldanix.sdk.message.MessageStore;
import com.seldanix.sdk.upstream2.UpstreamSender;
import com.seldanix.sdk.util.InvalidJsonException;
import com.seldanix.sdk.util.Pack;
import com.seldanix.sdk.task.Task;
import com.seldanix.sdk.task.TaskResult;

import java.io.IOException;

public class UpstreamSendTask implements Task {

    @Override
    public int run(Context context, Pack task) {
        if (task == null) {
            SeldaNixLogger.warn(
                    "No data given to UpstreamSendTask, possibly because of a clean data");
            return TaskResult.FAIL;
        }

        final String messageId = task.getString(Constants.decode(""), null);

        Pack message;

        try {
            if (messageId == null) {
                throw new MessageStore.NoPackStoredException(null);
            }
            if ((message = KeyStore.getInstance(context).getJson(MessageStore.toKey(messageId))) == null) {
                throw new MessageStore.NoPackStoredException(messageId);
            }
        } catch (MessageStore.NoPackStoredException e) {
            SeldaNixLogger.error("Invalid message id given for Upstream Send Task",
                    new LogExtras("Message ID", messageId));
            return TaskResult.FAIL;
        }

        String direction = message.getString(Constants.decode(""), null);

        if (!MessageDirection.UPSTREAM.name().equals(direction)) {
            SeldaNixLogger.debug("Downstream message given for Upstream Send Task");
            return TaskResult.FAIL;
        }

        try {
            new UpstreamSender(context).send(message);
        } catch (IOException | InvalidJsonException | PushException e) {
            SeldaNixLogger.warn("Sending Upstream Message failed in UpstreamSendTask class- " + e.getLocalizedMessage());
            Log.e("SeldaNix", "Sending upstream message failed", e);
            return TaskResult.RESCHEDULE;
        }

        KeyStore.getInstance(context).remove(MessageStore.toKey(messageId));
        return TaskResult.SUCCESS;
    }
}
