package com.seldanix.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtil {

    /**
     * Checks whether the caller or this app holds the given permission
     *
     * @return true if allowed else false
     */
    public static boolean hasPermission(final Context ctx,
                                        final String permission) {

        if (ctx.checkCallingOrSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
}
