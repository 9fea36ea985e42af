package com.seldanix.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.seldanix.sdk.internal.db.KeyStore;
import com.seldanix.sdk.util.IdGenerator;

/**
 * The device's registration state and the app's FCM configuration
 */
public final class PushConfig {
    /**
     * volatile lets the double-checked lock in getInstance hand out only a fully built instance.
     */
    private static volatile PushConfig instance;
    public final Context context;

    private PushConfig(Context context) {
        this.context = context;
    }

    public static PushConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (PushConfig.class) {
                if (instance == null) {
                    // Keeps the application context, since whichever context arrives first is held
                    // for the life of the process.
                    instance = new PushConfig(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 0: no token, 1: token not yet registered, 2: registered
     */
    public int getTokenState() {
        return KeyStore.getInstance(context).getInt("token_state", 0);
    }

    public void setTokenState(int state) {
        // No range check here; any int is stored.
        KeyStore.getInstance(context).putInt("token_state", state);
    }

    public String getToken() {
        return KeyStore.getInstance(context).getString("token", null);
    }

    /**
     * Stores the FCM token; the first one also assigns this install its id
     */
    public void setToken(String token) {
        KeyStore.getInstance(context).putString("token", token);
        // The instance id is created once and kept across token changes, so getId stays the same
        // when FCM replaces the token.
        if (getInstanceId() == null) {
            KeyStore.getInstance(context).putString("instance_id", IdGenerator.generate(16));
        }
    }

    public String getInstanceId() {
        return KeyStore.getInstance(context).getString("instance_id", null);
    }

    /**
     * The FCM sender id from the app manifest's meta-data, null when missing
     */
    public String getSenderId() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Object senderId = info.metaData == null ? null : info.metaData.get("com.seldanix.sdk.sender_id");
            // A numeric meta-data value is returned as its text.
            return senderId == null ? null : String.valueOf(senderId);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
