/*
 * Sends an app-built data pack upstream through Firebase messaging after stamping it with device
 * and config metadata, then records it in the upstream message DB. sendWithFallback wraps send: on
 * a checked send failure it logs, stores the pack in MessageStore and schedules an
 * UpstreamSendTask. addMetadata changes the caller's pack in place, and the ExtrasProvider it
 * builds is cached on the instance and reused.
 */
package com.seldanix.sdk.upstream2;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.seldanix.sdk.Constants;
import com.seldanix.sdk.PushException;
import com.seldanix.sdk.PushConfig;
import com.seldanix.sdk.SeldaNix;
import com.seldanix.sdk.core.helper.ExtrasProvider;
import com.seldanix.sdk.controller.handler.InstanceIdRefresher;
import com.seldanix.sdk.device.DeviceIds;
import com.seldanix.sdk.internal.db.UpstreamMessageDb;
import com.seldanix.sdk.internal.log.LogExtras;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.internal.log.StatsCounter;
import com.seldanix.sdk.message.MessageStore;
import com.seldanix.sdk.upstream.UpstreamMessage;
import com.seldanix.sdk.task.TaskManager;
import com.seldanix.sdk.task.tasks.UpstreamSendTask;
import com.seldanix.sdk.util.InvalidJsonException;
import com.seldanix.sdk.util.Pack;
import com.seldanix.sdk.util.PackConverter;

import java.io.IOException;
import java.util.Map;

/*
 * This class is responsible for sending the upstream message from the application to SeldaNix.*/
public final class UpstreamSender {

    private ExtrasProvider metadataProvider;
    public Context context;

    public UpstreamSender(Context context) {
        this.context = context;
    }

    /**
     * The ID is read before send runs; the pack stored and scheduled below is the same object send
     * may already have filled with metadata.
     */
    public final void sendWithFallback(Pack dataPack) {
        String messageId = dataPack.getString(Constants.decode(""), null);
        try {
            //send the message
            send(dataPack);
        } catch (IOException | InvalidJsonException | PushException e) {
            SeldaNixLogger.error("Sending Upstream Message failed in UpstreamSender.sendWithFallback() - " + e
                    .getLocalizedMessage(), new LogExtras("Message ID", messageId,
                    "Message Type", "Refactored Upstream Message"));

            //store it to DB
            MessageStore.getInstance().storeUpstream(context, dataPack, messageId);

            //schedule it for retry
            TaskManager.getInstance(context).schedule(UpstreamSendTask.class, dataPack,
                    null);

        }
    }

    public final void send(Pack dataPack) throws
            InvalidJsonException, IOException, PushException {
        // The counter rises before any work, so failed attempts are counted too.
        StatsCounter.increment(context, "$stats_send_attempts");
        addMetadata(dataPack);
        // Metadata is added before conversion because only this string map is sent.
        Map<String, String> map = PackConverter.toStringMap(dataPack);
        final String messageId = dataPack.getString(Constants.decode(""), null);

        // The logged size is the byte length of the pack's JSON text in the platform default
        // charset.
        SeldaNixLogger.info("Sending Upstream Message", new LogExtras("Message ID",
                messageId, "Message Type", UpstreamMessage.UpstreamType.REFACTORED_UPSTREAM.toString(),
                "Data", map.toString(), "Size", String.valueOf(dataPack.toJson().toString().getBytes().length)));
        PushConfig config = PushConfig.getInstance(context);
        // The DB insert below runs only if this call returns; a thrown exception skips it and
        // reaches the caller.
        SeldaNix.getMessaging(context, config).send(new RemoteMessage.Builder(config.getSenderId() +
                "@gcm.googleapis.com").setMessageId(messageId).setData(map).build());

        // All set, insert message in DB now!
        UpstreamMessageDb upstreamMessageDb = UpstreamMessageDb.getInstance(context);
        upstreamMessageDb.ensureOpen();
        // A pack whose ID is already stored is not inserted a second time.
        if (!upstreamMessageDb.containsMessage(messageId)) {
            upstreamMessageDb.insertRefactoredMessage(dataPack, messageId);
            SeldaNixLogger.debug("Sent Upstream Message stored in DB", new LogExtras
                    ("Message ID", messageId, "Message Type ", "refactored upstream", "Size",
                            String.valueOf(dataPack.toJson().toString().getBytes().length)));
        }

    }

    /**
     * This method adds metadata fields and extras into the given pack.
     */
    public final void addMetadata(Pack dataPack) {

        // check instance_id is not null
        if (PushConfig.getInstance(context).getInstanceId() == null) {
            // A missing instance ID resets the token state to 0 and starts a refresh before the ID
            // is read again below.
            SeldaNixLogger.error("InstanceId is null, resetting token state to 0.");
            PushConfig.getInstance(context).setTokenState(0);
            new InstanceIdRefresher(context).refresh();
        }

        DeviceIds deviceIds = new DeviceIds(context);
        dataPack.put(Constants.decode(""), PushConfig.getInstance(context).getInstanceId());
        dataPack.put(Constants.decode(""), deviceIds.getAndroidId());
        // Current epoch time in milliseconds, stored as a decimal string.
        dataPack.put(Constants.decode(""), String.valueOf(System.currentTimeMillis()));

        // fetch extras.
        if (metadataProvider == null) {
            metadataProvider = new ExtrasProvider(context);
        }

        Pack extras = metadataProvider.getExtras();
        // An empty extras pack adds no field at all.
        if (extras.values().size() > 0) {
            // attach only if extras are present.
            dataPack.put(Constants.decode(""), extras);
        }

        // fetch advertising id
        try {
            // Any exception here is swallowed, leaving this field out while the remaining metadata
            // is still added.
            String advertisingId = deviceIds.getAdvertisingId(context);
            dataPack.put(Constants.decode(""), advertisingId);
        } catch (Exception ignored) {
            // ignore.
        }
        dataPack.put(Constants.decode(""), "");
        dataPack.put(Constants.decode(""), PushConfig.getInstance(context).context.getPackageName());
    }
}
