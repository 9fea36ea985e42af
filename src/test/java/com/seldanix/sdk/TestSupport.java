package com.seldanix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.seldanix.sdk.activities.PopupDialogActivity;
import com.seldanix.sdk.internal.db.DbHelper;
import com.seldanix.sdk.internal.db.KeyStore;
import com.seldanix.sdk.internal.db.UpstreamMessageDb;
import com.seldanix.sdk.internal.log.CrashReporter;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.task.BaseTask;
import com.seldanix.sdk.task.TaskManager;
import com.seldanix.sdk.upstream2.SendQueue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import io.sentry.Sentry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Shared steps of the tests: a fresh SDK per test, the app's sender id, waiting for tasks. */
public final class TestSupport {
    /**
     * Captured at class load, before any test installs CrashReporter, so reset can restore the
     * JVM's own handler.
     */
    private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    /** Forgets the SDK's singletons, so that each test starts on its own application. */
    public static void reset() throws Exception {
        // The old executor is stopped first, so tasks from a previous test cannot run against the
        // next test's fresh singletons.
        Object tasks = get(TaskManager.class, null, "instance");
        if (tasks != null) {
            ((ExecutorService) get(TaskManager.class, tasks, "executor")).shutdownNow();
        }
        // Each of these holds its singleton in a static field named "instance". Clearing it makes
        // the next getInstance build a new one.
        for (Class<?> type : new Class<?>[]{TaskManager.class, KeyStore.class, UpstreamMessageDb.class, DbHelper.class,
                SendQueue.class, CrashReporter.class, SeldaNixLogger.class, PushConfig.class, FirebaseMessaging.class}) {
            set(type, "instance", null);
        }
        set(PopupDialogActivity.class, "sVisible", false);
        SeldaNix.notificationListener = null;
        Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
        Sentry.close();
        ShadowLog.clear();
    }

    /** Sets the app manifest's com.seldanix.sdk.sender_id meta-data, as the host app does. */
    public static void setSenderId(String senderId) {
        setMetaData("com.seldanix.sdk.sender_id", senderId);
    }

    /** Sets a meta-data value of the app's manifest. */
    public static void setMetaData(String key, String value) {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(name);
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putString(key, value);
    }

    /** Marks this install registered, as after a first start, so that sending starts no registration. */
    public static void registered() {
        PushConfig config = PushConfig.getInstance(RuntimeEnvironment.getApplication());
        config.setToken("token");
        config.setTokenState(2);
    }

    /** Waits until the task thread has run what was queued, a few rounds deep, then runs the main looper. */
    public static void drain() throws InterruptedException {
        // Each round waits for a marker task, then idles the main looper. This lets tasks queued
        // by earlier tasks run in a later round. Chains deeper than four rounds are not awaited.
        for (int round = 0; round < 4; round++) {
            final CountDownLatch done = new CountDownLatch(1);
            TaskManager.getInstance(RuntimeEnvironment.getApplication()).submit(new BaseTask() {
                @Override
                public void onExecute(android.content.Context context) {
                    done.countDown();
                }
            });
            // On timeout the wait just returns, so a stuck task does not fail here by itself.
            done.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the app logged under the tag, in order. */
    public static List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The messages the FCM stand-in was asked to send, in order. */
    public static List<String> sent() {
        List<String> lines = new ArrayList<>();
        for (String line : log("FCM")) {
            if (line.startsWith("send ")) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The id FCM acknowledges the last sent message with. */
    public static String lastSentId() {
        List<String> sent = sent();
        String line = sent.get(sent.size() - 1);
        // Takes the text between " id=" and " data=", e.g. "send id=7 data={}" gives "7". The 4
        // skips " id=".
        return line.substring(line.indexOf(" id=") + 4, line.indexOf(" data="));
    }

    /** Delivers a message as FCM would, to the service the app declares. */
    public static void deliver(String messageId, String key, String value) {
        // A new service instance per delivery, as the system may create one for each message.
        Robolectric.buildService(SeldaNixB4AMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("app").setMessageId(messageId)
                        .setData(Collections.singletonMap(key, value)).build());
    }

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Works only for static fields, since the target is null.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
