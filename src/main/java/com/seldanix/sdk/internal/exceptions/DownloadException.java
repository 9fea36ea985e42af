package com.seldanix.sdk.internal.exceptions;

public final class DownloadException extends Exception {
    /**
     * Carries only a message; no cause is attached.
     */
    public DownloadException(String reason) {
        super(reason);
    }
}
