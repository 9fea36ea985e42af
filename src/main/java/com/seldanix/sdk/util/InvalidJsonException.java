package com.seldanix.sdk.util;

/**
 * Checked exception that Pack and JsonArray use to wrap JSON parse failures, including null input.
 */
public final class InvalidJsonException extends Exception {
    public InvalidJsonException() {
        super();
    }

    public InvalidJsonException(String reason) {
        super(reason);
    }

    public InvalidJsonException(Throwable cause) {
        super(cause);
    }
}
