package com.seldanix.sdk.command;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.internal.db.KeyStore;
import com.seldanix.sdk.util.Pack;

/**
 * Base class for downstream commands that carry a minimum version code.
 * Also holds the persisted one-time flag used by {@link #markOnce(Context)}.
 * Extended by {@link NotificationCommand} and {@link WebviewNotShowCommand}.
 */
public abstract class VersionedCommand extends DownstreamMessage {

    public boolean showOnce;
    int minVersionCode;

    private static void markAsSeen(Context context) {
        Pack data = KeyStore.getInstance(context).getJson(Constants.decode(""));
        if (null == data) {
            data = new Pack();
        }

        data.putBoolean(Constants.decode(""), true);
        KeyStore.getInstance(context).putJson(Constants.decode(""), data);
    }

    private static boolean isFlagSet(Context context, String key) {
        final Pack data = KeyStore.getInstance(context).getJson(Constants.decode(""));
        return data != null && data.getBoolean(key, false);
    }

    /**
     * Sets the stored one-time flag if it is not set yet.
     * Returns true when the flag was not set before this call.
     */
    public static boolean markOnce(Context context) {
        final boolean first = !isFlagSet(context, Constants.decode(""));
        if (first) {
            markAsSeen(context);
        }
        return first;
    }

    /**
     * Returns true if the command's minimum version code is greater than
     * the installed app's version code. Returns false when the package
     * info cannot be read.
     */
    public final boolean isNewerThanInstalled(Context context) {
        try {
            final PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return minVersionCode > info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public final boolean hasMinVersion() {
        return minVersionCode > 0;
    }
}
