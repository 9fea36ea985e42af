package com.seldanix.sdk.internal.log;

public enum LogLevel {
    /**
     * Order matters: levels are compared by ordinal, and LogcatHandler indexes its priorities by
     * ordinal.
     */
    DEBUG, INFO, WARN, ERROR, FATAL
}
