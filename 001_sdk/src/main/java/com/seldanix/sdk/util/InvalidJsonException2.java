package com.seldanix.sdk.util;

public final class InvalidJsonException2 extends Exception {
    public InvalidJsonException2() {
        super();
    }

    public InvalidJsonException2(String reason) {
        super(reason);
    }
}
