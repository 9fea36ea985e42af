package com.seldanix.sdk.util;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {
    /**
     * 62 characters, so each position is one of 62 choices.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();
    /**
     * Starts at a random value below 2^20 (1,048,576). Increments are atomic, so concurrent
     * callers get distinct ids until the int wraps around.
     */
    private static final AtomicInteger lastId = new AtomicInteger(random.nextInt(1 << 20));

    /**
     * Returns a random string of letters and digits
     */
    public static String generate(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * Returns a fresh id for notifications and request codes
     */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
