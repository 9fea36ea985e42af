/*
 * Turns the screen on for a moment using a full wake lock that is acquired and released at once.
 */
package com.seldanix.sdk.util;

import android.content.Context;
import android.os.PowerManager;

public final class WakeLockUtil {

    /**
     * Wake the device briefly
     */
    final public static void wakeBriefly(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps it on
        // briefly after the immediate release.
        PowerManager.WakeLock wakeLock =
                manager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.ON_AFTER_RELEASE,
                        "com.seldanix.sdk.WAKE_LOCK");
        wakeLock.acquire();
        wakeLock.release();

    }
}
