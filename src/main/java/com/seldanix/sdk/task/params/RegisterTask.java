package com.seldanix.sdk.task.params;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the task that registers this device
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RegisterTask {
}
