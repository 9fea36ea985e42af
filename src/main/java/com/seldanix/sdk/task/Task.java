package com.seldanix.sdk.task;

import android.content.Context;

import com.seldanix.sdk.util.Pack;

/**
 * A unit of work run by TaskManager; answers one of the TaskResult values
 */
public interface Task {
    int run(Context context, Pack data);
}
