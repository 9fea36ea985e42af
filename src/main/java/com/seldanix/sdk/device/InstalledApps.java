package com.seldanix.sdk.device;

import android.content.Context;

public final class InstalledApps {

    public InstalledApps(Context context) {
    }
}
