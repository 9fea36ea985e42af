package com.seldanix.sdk;

/**
 * Every key passed through decode is used exactly as written at the call site.
 */
public final class Constants {

    /**
     * Returns the given key as it is.
     */
    public static String decode(String value) {
        return value;
    }
}
