package com.seldanix.sdk;

/**
 * Checked failure for push setup that is incomplete, such as a missing sender id.
 */
public final class PushException extends Exception {
    public PushException(String reason) {
        super(reason);
    }
}
