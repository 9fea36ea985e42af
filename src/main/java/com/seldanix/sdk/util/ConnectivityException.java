package com.seldanix.sdk.util;

/**
 * Thrown when the network state cannot be read. The reason text includes the underlying runtime
 * exception.
 */
public final class ConnectivityException extends Exception {
    public ConnectivityException(String reason) {
        super(reason);
    }
}
