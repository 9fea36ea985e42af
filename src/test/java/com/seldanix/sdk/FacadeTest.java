package com.seldanix.sdk;

import static com.seldanix.sdk.TestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import anywheresoftware.b4a.BA;

import com.google.firebase.messaging.RemoteMessage;
import com.seldanix.sdk.internal.log.CrashReporter;
import com.seldanix.sdk.task.TaskResult;
import com.seldanix.sdk.task.tasks.ServerRegisterTask;
import com.seldanix.sdk.util.Pack;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs on Robolectric. setUp resets the SDK's singletons so that state does not leak between
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    private Application app;
    private BA ba;
    private SeldaNixV1 seldanix;
    private SeldaNixB4AMessagingService service;

    @Before
    public void setUp() throws Exception {
        // The reset runs before fetching the app, so no singleton keeps the previous test's
        // application.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        ba = new BA(app);
        seldanix = new SeldaNixV1();
        service = Robolectric.buildService(SeldaNixB4AMessagingService.class).create().get();
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void initializeRegistersUntilFcmAcknowledges() throws Exception {
        TestSupport.setSenderId("42");
        seldanix.initialize(ba);
        TestSupport.drain();

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        assertEquals("the register message", 1, sent().size());
        assertFalse(seldanix.seldanixInitialized(ba));

        service.onMessageSent(TestSupport.lastSentId());
        assertTrue(seldanix.seldanixInitialized(ba));
        assertEquals(PushConfig.getInstance(app).getInstanceId(), seldanix.getId(ba));
        assertEquals(16, seldanix.getId(ba).length());
    }

    @Test
    public void registerTaskFollowsTheTokenState() throws Exception {
        TestSupport.setSenderId("42");
        PushConfig config = PushConfig.getInstance(app);

        config.setTokenState(1);
        assertEquals("no token stored", TaskResult.RESCHEDULE, new ServerRegisterTask().run(app, new Pack()));
        assertEquals(0, config.getTokenState());

        assertEquals(TaskResult.SUCCESS, new ServerRegisterTask().run(app, new Pack()));
        assertNotNull("token fetched from FCM", config.getToken());
        assertEquals(1, config.getTokenState());

        ServerRegisterTask task = new ServerRegisterTask();
        assertEquals("sent, waiting for FCM", TaskResult.RESCHEDULE, task.run(app, new Pack()));
        assertTrue(sent().size() >= 1);
        TestSupport.drain();

        config.setTokenState(2);
        int before = sent().size();
        assertEquals(TaskResult.SUCCESS, task.run(app, new Pack()));
        assertEquals(before, sent().size());
    }

    @Test
    public void newTokenStartsRegistrationAndSendErrorsResend() throws Exception {
        TestSupport.setSenderId("42");
        service.onNewToken("fcm-token");
        TestSupport.drain();
        assertEquals("fcm-token", PushConfig.getInstance(app).getToken());
        assertEquals(1, sent().size());

        service.onSendError(TestSupport.lastSentId(), new Exception("timeout"));
        assertEquals(2, sent().size());
    }

    @Test
    public void noSenderIdIsAPushException() {
        try {
            SeldaNix.getMessaging(app, PushConfig.getInstance(app));
            fail();
        } catch (PushException expected) {
        }
    }

    @Test
    public void notificationsCanBeTurnedOffAndOn() {
        TestSupport.registered();
        seldanix.notificationOff(ba);
        TestSupport.deliver("n1", "t1", "{}");
        assertEquals(0, notifications());

        seldanix.notificationOn(ba);
        TestSupport.deliver("n2", "t1", "{}");
        assertEquals(1, notifications());
    }

    @Test
    public void sendsToUsersOrLogsBadJson() {
        TestSupport.registered();
        TestSupport.setSenderId("42");
        seldanix.sendSimpleNotifToUser(ba, "u1", "Hi", "there");
        seldanix.sendAdvancedNotifToUser(ba, "u2", "{\"show_once\":true}");
        seldanix.sendCustomJsonToUser(ba, "u3", "{\"k\":\"v\"}");
        assertEquals(3, sent().size());
        assertTrue(sent().get(0).contains("user_id=u1") && sent().get(0).contains("t1={"));
        assertTrue(sent().get(1).contains("user_id=u2") && sent().get(1).contains("t1={\"show_once\":true}"));
        assertTrue(sent().get(2).contains("user_id=u3") && sent().get(2).contains("custom_content={\"k\":\"v\"}"));

        seldanix.sendAdvancedNotifToUser(ba, "u4", "not json");
        seldanix.sendCustomJsonToUser(ba, "u5", "{");
        assertEquals(3, sent().size());
        assertEquals(Collections.nCopies(2, "Could not send notif"), TestSupport.log("SeldaNix"));
    }

    @Test
    public void b4aUtilReadsTheJsonOfAnIntent() throws Exception {
        Intent custom = new Intent().putExtra("custom_content", "{\"k\":\"v\"}");
        assertEquals("{\"k\":\"v\"}", SeldaNixV1.SeldaNixB4AUtil.getSeldaNixJsonMsg(custom));

        Bundle json = new Bundle();
        json.putString("a", "{\"b\":1}");
        json.putString("c", "[1,2]");
        json.putString("d", "text");
        String text = SeldaNixV1.SeldaNixB4AUtil.getSeldaNixJsonMsg(new Intent().putExtra("json", json));
        org.json.JSONObject parsed = new org.json.JSONObject(text);
        assertEquals(1, parsed.getJSONObject("a").getInt("b"));
        assertEquals(2, parsed.getJSONArray("c").length());
        assertEquals("text", parsed.getString("d"));
    }

    @Test
    public void notificationChannelsAreCreatedAndRemoved() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        seldanix.createNotificationChannel(ba, "news", "News", "Daily news", 4, true, true, false, 1, new long[]{0, 100});
        assertEquals("Daily news", manager.getNotificationChannel("news").getDescription());
        assertEquals(4, manager.getNotificationChannel("news").getImportance());

        seldanix.removeNotificationChannel(ba, "news");
        assertNull(manager.getNotificationChannel("news"));
    }

    @Test
    public void messagesNotForTheSdkGoToTheApp() throws Exception {
        seldanix.initialize(ba);
        service.onMessageReceived(new RemoteMessage.Builder("app").setMessageId("x1")
                .setData(Collections.singletonMap("greeting", "hello")).build());
        assertEquals(1, TestSupport.log("B4A").size());
        assertTrue(TestSupport.log("B4A").get(0).contains("greeting=hello"));

        service.onDeletedMessages();
        assertTrue(TestSupport.log("SeldaNix").contains("FCM deleted messages that could not be delivered in time"));
    }
}
