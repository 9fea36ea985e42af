package com.seldanix.sdk.upstream;

import android.content.Context;

import com.seldanix.sdk.device.AccountStore;
import com.seldanix.sdk.device.DeviceIds;
import com.seldanix.sdk.util.JsonArray;
import com.seldanix.sdk.util.Pack;

/**
 * Registers this device with SeldaNix
 */
public final class RegisterMessage extends UpstreamMessage {
    String packageName;
    String androidId;
    String imei;
    String secondaryImei;
    JsonArray accounts;

    @Override
    public UpstreamType getType() {
        return UpstreamType.REGISTER;
    }

    @Override
    public Pack toMap() {
        Pack map = super.toMap();
        map.put("package_name", packageName);
        map.put("android_id", androidId);
        map.put("imei", imei);
        map.put("secondary_imei", secondaryImei);
        map.put("accounts", accounts);
        return map;
    }

    public static final class RegisterParser {

        public RegisterMessage fromResources(Context context, DeviceIds deviceIds, AccountStore accountStore) {
            RegisterMessage message = new RegisterMessage();
            message.packageName = context.getPackageName();
            message.androidId = deviceIds.getAndroidId();
            message.imei = deviceIds.getImei();
            message.secondaryImei = deviceIds.getSecondaryImei();
            message.accounts = new JsonArray(accountStore.getAccountNames());
            return message;
        }
    }
}
