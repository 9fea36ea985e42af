package com.seldanix.sdk.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.util.Pack;

/**
 * Runs the task an Intent from TaskManager.createIntent names, as notifications' PendingIntents do
 */
public final class TaskService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("task")) {
            try {
                Class<? extends Task> taskClass = Class.forName(intent.getStringExtra("task")).asSubclass(Task.class);
                TaskManager.getInstance(this).schedule(taskClass, Pack.fromString(intent.getStringExtra("data")), null);
            } catch (Exception e) {
                SeldaNixLogger.error("Could not run the task given to TaskService", e);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
