package com.seldanix.sdk.core.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.seldanix.sdk.util.Pack;

/**
 * Provides the app's version for upstream messages
 */
public final class ExtrasProvider {
    private final Context context;

    public ExtrasProvider(Context context) {
        this.context = context;
    }

    public Pack getExtras() {
        // Stays empty when the package cannot be looked up, so callers must treat both keys as
        // optional.
        Pack extras = new Pack();
        try {
            // Flag 0 requests no extra package data; only the version fields are read.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            extras.put("version_name", info.versionName);
            extras.putInt("version_code", info.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return extras;
    }
}
