package com.seldanix.sdk.util;

import android.content.Context;

public final class IconResolver {

    /**
     * Returns the id of the app's drawable with the given name, 0 for none
     */
    public static int resolve(Context context, String name) {
        // Null or empty names return 0 without a lookup. getIdentifier also returns 0 for unknown
        // names.
        if (name == null || name.isEmpty()) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
