package com.seldanix.sdk.device;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.seldanix.sdk.util.PermissionUtil;

public final class DeviceIds {
    private final Context context;

    public DeviceIds(Context context) {
        this.context = context;
    }

    public String getImei() {
        return readImei(0);
    }

    public String getSecondaryImei() {
        return readImei(1);
    }

    private String readImei(int slot) {
        // Without READ_PHONE_STATE every slot reads as null.
        if (!PermissionUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getImei(slot) exists from API 26; older releases expose only the first slot through
            // getDeviceId, so slot 1 is always null there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return manager.getImei(slot);
            }
            return slot == 0 ? manager.getDeviceId() : null;
        } catch (SecurityException e) {
            // since Android 10 only privileged apps may read it
            return null;
        }
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Uses the passed context, not the field. Play Services blocks here, and the call throws on
     * the main thread, so run it on a worker thread.
     */
    public String getAdvertisingId(Context context) throws Exception {
        return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }
}
