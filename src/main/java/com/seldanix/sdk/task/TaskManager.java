package com.seldanix.sdk.task;

import android.content.Context;
import android.content.Intent;

import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.util.Pack;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on one background thread
 */
public final class TaskManager {
    private static final long RESCHEDULE_DELAY_MS = 60 * 1000;
    private static volatile TaskManager instance;
    private final Context context;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "seldanix-tasks");
            thread.setDaemon(true);
            return thread;
        }
    });

    private TaskManager(Context context) {
        this.context = context;
    }

    public static TaskManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public final void submit(final BaseTask task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                task.onExecute(context);
            }
        });
    }

    public final void schedule(final Class<? extends Task> taskClass, final Pack data, Long delayMs) {
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                int result;
                try {
                    result = taskClass.newInstance().run(context, data);
                } catch (Exception e) {
                    SeldaNixLogger.error("Running task " + taskClass.getSimpleName() + " failed", e);
                    return;
                }
                if (result == TaskResult.RESCHEDULE) {
                    schedule(taskClass, data, RESCHEDULE_DELAY_MS);
                }
            }
        }, delayMs == null ? 0 : delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns an Intent that makes TaskService run the task with the data
     */
    public final Intent createIntent(Class<? extends Task> taskClass, Pack data) {
        Intent intent = new Intent(context, TaskService.class);
        intent.putExtra("task", taskClass.getName());
        intent.putExtra("data", data.toJson().toString());
        return intent;
    }
}
