package com.seldanix.sdk.task;

public final class TaskResult {
    public static final int SUCCESS = 0;
    public static final int FAIL = 1;
    public static final int RESCHEDULE = 2;
}
