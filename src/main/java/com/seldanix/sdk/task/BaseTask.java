package com.seldanix.sdk.task;

import android.content.Context;

/**
 * Work submitted to run once on the TaskManager's background thread
 */
public abstract class BaseTask {
    public abstract void onExecute(Context context);
}
