package com.seldanix.sdk.controller.handler;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.seldanix.sdk.SeldaNix;

/**
 * Fetches the FCM token and starts registration with it
 */
public final class InstanceIdRefresher {
    private final Context context;

    public InstanceIdRefresher(Context context) {
        this.context = context;
    }

    public void refresh() {
        // getToken() returns a Firebase Task that completes later. It is passed on as is, without
        // waiting for the token.
        SeldaNix.getFcmHandler(context).onNewToken(FirebaseMessaging.getInstance().getToken());
    }
}
