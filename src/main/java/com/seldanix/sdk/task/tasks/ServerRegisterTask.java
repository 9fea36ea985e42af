package com.seldanix.sdk.task.tasks;

import android.content.Context;
import android.util.Log;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.PushConfig;
import com.seldanix.sdk.controller.handler.InstanceIdRefresher;
import com.seldanix.sdk.device.AccountStore;
import com.seldanix.sdk.device.DeviceIds;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.upstream.RegisterMessage;
import com.seldanix.sdk.upstream2.UpstreamSender;
import com.seldanix.sdk.util.IdGenerator;
import com.seldanix.sdk.util.Pack;
import com.seldanix.sdk.task.Task;
import com.seldanix.sdk.task.TaskResult;
import com.seldanix.sdk.task.params.RegisterTask;

@RegisterTask
public class ServerRegisterTask implements Task {
    @Override
    public int run(Context context, Pack task) {
        PushConfig cachedPushConfig = PushConfig.getInstance(context);
        int senderInfoTokenState = cachedPushConfig.getTokenState();
        InstanceIdRefresher refresher = new InstanceIdRefresher(context);
        String senderInfoToken;

        switch (senderInfoTokenState) {
            case 2:
                return TaskResult.SUCCESS;

            case 0:
                refresher.refresh();
                return TaskResult.SUCCESS;

            case 1:
                // Without a stored token the state is reset and the task is retried
                if ((senderInfoToken = PushConfig.getInstance(context).getToken()) == null) {
                    PushConfig.getInstance(context).setTokenState(0);
                    return TaskResult.RESCHEDULE;
                }

                RegisterMessage.RegisterParser registerParser = new RegisterMessage.RegisterParser();
                DeviceIds deviceIds = new DeviceIds(
                        context);
                AccountStore accountStore
                        = new AccountStore(context);
                RegisterMessage registerMessage = registerParser.fromResources(
                        context, deviceIds, accountStore);

                try {
                    Log.i("SeldaNix", "Trying to register to SeldaNix");
                    Pack payload = new Pack();
                    payload.put(Constants.decode(""), registerMessage.toMap());
                    payload.put(Constants.decode(""), senderInfoToken);
                    payload.put(Constants.decode(""),
                            IdGenerator.generate(15));

                    new UpstreamSender(context).send(payload);
                } catch (Exception e) {
                    SeldaNixLogger.warn("Sending Upstream Message failed in ServerRegisterTask class - " + e.getLocalizedMessage());
                    Log.e("SeldaNix", "Sending upstream message failed", e);
                }
                return TaskResult.RESCHEDULE;
            default:
                SeldaNixLogger.error(
                        "Invalid value for Sender Info Token State: %d", senderInfoTokenState);
                return TaskResult.FAIL;
        }
    }
}
