package com.seldanix.sdk.command;

import static com.seldanix.sdk.TestSupport.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import anywheresoftware.b4a.BA;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.SeldaNixV1;
import com.seldanix.sdk.TestSupport;
import com.seldanix.sdk.action.ActionType;
import com.seldanix.sdk.activities.WebviewActivity;
import com.seldanix.sdk.internal.db.KeyStore;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.util.CompatNotificationBuilder;
import com.seldanix.sdk.util.Pack;
import com.seldanix.sdk.util.PlatformNotificationBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reads the posted notifications through Robolectric's NotificationManager shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private Application app;
    private KeyStore keyStore;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        keyStore = KeyStore.getInstance(app);
        TestSupport.registered();
        TestSupport.setSenderId("42");
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void notificationIsShownOnceForItsMessageId() {
        deliver("n1", "t1", "{\"\":\"\"}");
        assertEquals(1, notifications());
        // Notifications are posted on the SDK's own channel.
        assertEquals("__seldanix_notif_channel_id",
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getAllNotifications().get(0).getChannelId());

        // The same message id again is dropped. It is neither shown nor passed on, and the B4A
        // stub logs under "B4A" only when a message is passed on.
        deliver("n1", "t1", "{\"\":\"\"}");
        assertEquals("same message id", 1, notifications());
        assertTrue("not handed to the app", TestSupport.log("B4A").isEmpty());
    }

    @Test
    public void notificationRulesKeepItHidden() {
        // A min_version_code above the test app's version keeps it hidden.
        deliver("n1", "t1", "{\"min_version_code\":5}");
        assertEquals("needs a newer app", 0, notifications());

        // With show_once, only the first of the two is shown.
        deliver("n2", "t1", "{\"show_once\":true}");
        deliver("n3", "t1", "{\"show_once\":true}");
        assertEquals(1, notifications());

        SeldaNixLogger.init(app);
        // A failed image download keeps the notification hidden, and the reason is logged last.
        deliver("n4", "t1", "{\"\":\"no-such-image\"}");
        assertEquals("image download failed", 1, notifications());
        assertTrue(TestSupport.log("SeldaNix").get(TestSupport.log("SeldaNix").size() - 1)
                .startsWith("Notification not shown: Downloading"));
    }

    @Test
    public void aButtonWithoutItsOwnActionIsBuiltOnBothBuilders() throws Exception {
        // Each builder must still produce one action for a button that has no callback of its own.
        NotificationCommand command = new NotificationCommand();
        command.title = "Sale";
        command.callback = ActionType.APP.parser.parse(new Pack());
        NotificationCommand.NotificationAction later = new NotificationCommand.NotificationAction();
        later.title = "Later";
        command.actions = java.util.Collections.singletonList(later);
        assertEquals(1, new PlatformNotificationBuilder(app, command, 1).build().actions.length);
        assertEquals(1, new CompatNotificationBuilder(app, command, 2).build().actions.length);
    }

    @Test
    public void unknownCommandGoesToTheApp() {
        // A command type the SDK does not know is handed on to the app.
        deliver("u1", "t99", "{}");
        assertEquals(1, TestSupport.log("B4A").size());
    }

    @Test
    public void updateConfigStoresByTypeAndRemoves() {
        keyStore.putString("old", "x");
        // 10000000000 is too big for an int, so it is stored as a long. The fractional 1.5 comes
        // back as the string "1.5".
        deliver("c1", "t2", "{\"update\":{\"count\":3,\"big\":10000000000,\"flag\":true,\"name\":\"n\",\"ratio\":1.5},"
                + "\"remove\":[\"old\"]}");
        assertEquals(3, keyStore.getInt("count", 0));
        assertEquals(10000000000L, keyStore.getLong("big", 0));
        assertTrue(keyStore.getBoolean("flag", false));
        assertEquals("n", keyStore.getString("name", null));
        assertEquals("1.5", keyStore.getString("ratio", null));
        assertFalse(keyStore.prefs.contains("old"));
    }

    @Test
    public void updateSubscriptionsSubscribesThenUnsubscribes() {
        // One delivery logs a subscribe and then an unsubscribe, leaving no topics.
        deliver("s1", "t3", "{\"\":[\"sports\"]}");
        assertEquals(java.util.Arrays.asList("subscribe sports topics=[sports]", "unsubscribe sports topics=[]"),
                TestSupport.log("FCM"));
    }

    @Test
    public void subscribeAndUnsubscribeAreToldApart() {
        BA ba = new BA(app);
        new SeldaNixV1().subscribe(ba, "news");
        new SeldaNixV1().subscribe(ba, "sports");
        new SeldaNixV1().unSubscribe(ba, "news");
        assertEquals("unsubscribe news topics=[sports]", TestSupport.log("FCM").get(2));
        // Only the topic still subscribed remains in the stored JSON, with the value "1".
        assertEquals("{\"sports\":\"1\"}", keyStore.getString("$#topics", null));
    }

    @Test
    public void userSentryConfigIsStoredForTheCrashReporter() {
        // The one value is kept both as the DSN string and as an int under a second key. 100 is
        // the default when that int is absent.
        deliver("e1", "t4", "{\"\":\"50\"}");
        assertEquals("50", keyStore.getString("user_sentry_report_dsn", null));
        assertEquals(50, keyStore.getInt(Constants.decode(""), 100));
    }

    @Test
    public void webviewCommandStartsTheWebview() {
        deliver("w1", "t5", "{\"\":\"https://example.com/offer\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.seldanix.sdk.SHOW_WEBVIEW", started.getAction());
        assertEquals("https://example.com/offer", started.getStringExtra(Constants.decode("")));
        // A webview command posts no notification.
        assertEquals(0, notifications());
    }
}
