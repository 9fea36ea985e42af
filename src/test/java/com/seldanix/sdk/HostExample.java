package com.seldanix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import anywheresoftware.b4a.BA;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: a B4A app using the SDK, with FCM's part played by hand.
 * Run with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        TestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.setSenderId("123456789");

        // The B4A app
        BA ba = new BA(app);
        SeldaNixV1 seldanix = new SeldaNixV1();
        seldanix.initialize(ba);
        seldanix.subscribe(ba, "news");
        TestSupport.drain();
        seldanix.sendSimpleNotifToUser(ba, "user-42", "Hello", "from the example");

        // FCM
        SeldaNixB4AMessagingService service = Robolectric.buildService(SeldaNixB4AMessagingService.class).create().get();
        service.onNewToken("token-from-fcm");
        TestSupport.drain();
        for (String line : TestSupport.log("FCM")) {
            // Extracts the message id, e.g. "send id=5 data={}" gives "5".
            Matcher id = Pattern.compile(" id=(\\S+)").matcher(line);
            if (id.find()) {
                service.onMessageSent(id.group(1));
            }
        }
        // The "t1" key makes the SDK treat this as its own notification and show it.
        service.onMessageReceived(new RemoteMessage.Builder("app").setMessageId("downstream-1")
                .setData(Collections.singletonMap("t1", "{}")).build());

        System.out.println("id:          " + seldanix.getId(ba));
        System.out.println("initialized: " + seldanix.seldanixInitialized(ba));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prints the channel chosen by the builder and whether a tap intent was attached.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("shown:       notification on channel " + notification.getChannelId()
                    + " with " + (notification.contentIntent != null ? "a tap action" : "no tap action"));
        }
        for (String line : TestSupport.log("FCM")) {
            System.out.println("FCM got:     " + line);
        }
    }
}
