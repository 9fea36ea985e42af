package com.seldanix.sdk.internal.log;

/**
 * Receives the log records at or above the level it is registered with
 */
public interface LogHandler {
    /**
     * Implementations listed in log_handlers.json need a public constructor taking a Context.
     */
    void onLog(LogRecord record);
}
