package com.seldanix.sdk.internal.log;

public final class LogRecord {
    public LogLevel level;
    public String title;
    public String message;
    public Object[] args;
    public LogExtras extras;
    public Throwable throwable;
    public long time;
    /**
     * Set by CrashReporter to mark crashes whose stack contains SDK or job library frames.
     */
    public boolean fromSeldaNix;

    public LogLevel getLevel() {
        return level;
    }
}
