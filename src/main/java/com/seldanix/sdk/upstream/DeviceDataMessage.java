package com.seldanix.sdk.upstream;

import android.os.Build;

import com.seldanix.sdk.util.Pack;

/**
 * Data this device collects and sends upstream
 */
public final class DeviceDataMessage {

    public static final class DeviceDataParser {

        public Pack addDeviceId(Pack pack) {
            pack.put("device_id", Build.DEVICE);
            return pack;
        }
    }
}
