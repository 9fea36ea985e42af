package com.seldanix.sdk.message;

public enum MessageDirection {
    UPSTREAM, DOWNSTREAM
}
