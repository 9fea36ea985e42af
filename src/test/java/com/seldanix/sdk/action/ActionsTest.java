package com.seldanix.sdk.action;

import static com.seldanix.sdk.TestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.NotificationButtonData;
import com.seldanix.sdk.NotificationData;
import com.seldanix.sdk.R;
import com.seldanix.sdk.SeldaNix;
import com.seldanix.sdk.TestSupport;
import com.seldanix.sdk.activities.PopupDialogActivity;
import com.seldanix.sdk.activities.RequestAccessDialogActivity;
import com.seldanix.sdk.activities.WebviewActivity;
import com.seldanix.sdk.internal.db.CollectionDb;
import com.seldanix.sdk.internal.db.KeyStore;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.task.TaskResult;
import com.seldanix.sdk.task.TaskService;
import com.seldanix.sdk.task.tasks.NotificationActionTask;
import com.seldanix.sdk.upstream2.SendQueue;
import com.seldanix.sdk.util.Pack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs under Robolectric, so posted notifications, started activities and broadcasts can be read
 * back from the shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // State from an earlier test (sends, logs, dialog flags) must be cleared before it. The
        // sender id is needed because sending fails without one, and then sent() counts nothing.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.registered();
        TestSupport.setSenderId("42");
    }

    @Test
    public void tappingANotificationRunsItsTaskAndTellsTheApp() throws Exception {
        final List<String> calls = new ArrayList<>();
        SeldaNix.notificationListener = new SeldaNix.NotificationListener() {
            public void onNotificationClicked(NotificationData notification) {
                calls.add("clicked " + notification.title + "/" + notification.content);
            }

            public void onNotificationButtonClicked(NotificationData notification, NotificationButtonData button) {
                calls.add("button");
            }

            public void onNotificationDismissed(NotificationData notification) {
                calls.add("dismissed");
            }
        };
        // The notification must be posted before its content intent can be read back.
        TestSupport.deliver("n1", "t1", "{\"\":\"\"}");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        // The tap targets TaskService, not an activity. Robolectric does not fire the pending
        // intent itself, so the service is started with the saved intent by hand.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TaskService.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildService(TaskService.class, tap).create().startCommand(0, 1);
        // Lets the work the service started finish before the checks.
        TestSupport.drain();

        // Only the click callback fires, with no button or dismiss call.
        assertEquals("[clicked /]", calls.toString());
        assertEquals(app.getPackageName() + ".pushpoleco.NOTIF_CLICKED",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        // The tap sends exactly one message upstream.
        assertEquals("the receipt", 1, sent().size());
    }

    @Test
    public void eachActionTypeStartsItsScreen() {
        // The APP action opens the app's launcher activity, so one with a MAIN/LAUNCHER filter
        // must be registered or there is nothing to start.
        ComponentName main = new ComponentName(app, "com.example.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        ActionType.APP.parser.parse(new Pack()).execute(app);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

        Pack data = new Pack();
        data.put(Constants.decode(""), "Update now");
        ActionType.DIALOG.parser.parse(data).execute(app);
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("", dialog.getAction());
        assertTrue(PopupDialogActivity.getVisible());
        // While a popup is visible, a second DIALOG action starts nothing.
        ActionType.DIALOG.parser.parse(data).execute(app);
        assertNull("one dialog at a time", shadowOf(app).getNextStartedActivity());

        ActionType.REQUEST_ACCESS.parser.parse(data).execute(app);
        Intent access = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestAccessDialogActivity.class.getName(), access.getComponent().getClassName());
        assertEquals("Update now", access.getStringExtra(Constants.decode("")));
    }

    @Test
    public void unknownActionTypeIsLoggedAndTheReceiptStillSent() {
        // The logger must be set up for the invalid-type line to be logged.
        SeldaNixLogger.init(app);
        assertNull(ActionType.fromName("NOPE"));
        Pack action = new Pack();
        action.put(Constants.decode(""), "NOPE");
        Pack task = new Pack();
        task.put(Constants.decode(""), action);
        // An unknown type still gives SUCCESS, so the task is not retried, and the receipt is
        // still sent.
        assertEquals(TaskResult.SUCCESS, new NotificationActionTask().run(app, task));
        assertTrue(TestSupport.log("SeldaNix").contains("Attempted to handle invalid Action Type: NOPE"));
        assertEquals(1, sent().size());
    }

    @Test
    public void popupDialogShowsItsTextInputsAndCloseButton() throws Exception {
        Intent intent = new Intent(app, PopupDialogActivity.class).setAction("")
                .putExtra(Constants.decode(""), "Your name");
        PopupDialogActivity activity = Robolectric.buildActivity(PopupDialogActivity.class, intent).setup().get();
        // Set by hand so that the check after closing shows that the close button clears it.
        PopupDialogActivity.setDialogVisible(true);
        TestSupport.drain();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your name", shadowOf(dialog).getTitle().toString());
        assertEquals("Your name", shadowOf(dialog).getMessage().toString());
        // Two text inputs, each with its label, give four children.
        assertEquals("two input fields with their labels", 4, ((ViewGroup) shadowOf(dialog).getView()).getChildCount());
        assertEquals(app.getString(R.string.seldanix_close_dialog),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.drain();
        assertTrue(activity.isFinishing());
        assertFalse(PopupDialogActivity.getVisible());
    }

    /**
     * Opens the access dialog, checks its title, taps the given view and requires the activity to
     * finish.
     */
    private void answerAccessDialog(int button) throws Exception {
        Intent intent = new Intent(app, RequestAccessDialogActivity.class).putExtra(Constants.decode(""), "Allow?");
        RequestAccessDialogActivity activity =
                Robolectric.buildActivity(RequestAccessDialogActivity.class, intent).setup().get();
        TestSupport.drain();
        View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Allow?", ((TextView) view.findViewById(R.id.seldanixDialogTitleTv)).getText().toString());
        view.findViewById(button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accessDialogStoresEachAnswerAndReportsIt() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(app);
        answerAccessDialog(R.id.seldanixCloseIV);
        // The default 9 tells "nothing stored" apart from the stored answers -1, 1 and 0.
        assertEquals(-1, keyStore.getInt(Constants.decode(""), 9));
        answerAccessDialog(R.id.seldanixDialogOkBtn);
        assertEquals(1, keyStore.getInt(Constants.decode(""), 9));
        answerAccessDialog(R.id.seldanixDialogCancelBtn);
        assertEquals(0, keyStore.getInt(Constants.decode(""), 9));
        answerAccessDialog(R.id.seldanixCloseIV);
        assertEquals("a given answer is not replaced by closing", 0, keyStore.getInt(Constants.decode(""), 9));
        // Each of the four taps, closing included, sends one report.
        assertEquals(4, sent().size());
    }

    @Test
    public void webviewLoadsItsUrlAndQueuesThePageResult() throws Exception {
        Intent intent = new Intent(app, WebviewActivity.class).setAction("com.seldanix.sdk.SHOW_WEBVIEW")
                .putExtra(Constants.decode(""), "https://example.com/offer");
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.seldanix_webview);
        assertEquals("https://example.com/offer", shadowOf(webView).getLastLoadedUrl());

        // A link on the same host loads inside the webview. One on another host leaves it, and a
        // separate activity is started for it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/terms");
        assertEquals("https://example.com/terms", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example/");
        assertEquals("other sites leave the webview", "https://example.com/terms", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://elsewhere.example/", shadowOf(app).getNextStartedActivity().getDataString());

        // The bridge is reached by its script name "app". setAccessible is needed when the bridge
        // class itself is not public.
        Object bridge = shadowOf(webView).getJavascriptInterface("app");
        Method sendResult = bridge.getClass().getMethod("sendResult", String.class);
        sendResult.setAccessible(true);
        sendResult.invoke(bridge, "{\"k\":\"v\"}");
        // The first result goes out at once.
        assertEquals(1, sent().size());

        // With immediate sending off for this type, the next result is stored and can be read back
        // from CollectionDb.
        SendQueue.getInstance(app).setSendImmediate(Constants.decode(""), false);
        sendResult.invoke(bridge, "{\"k\":\"at 10:30\",\"x\":\"y\"}");
        Pack stored = new CollectionDb(app).loadCollections().get(Constants.decode("")).getPack(0);
        // A value holding a colon is kept whole.
        assertEquals("at 10:30", stored.getString("k", null));
        assertFalse("only the first pair is read", stored.containsKey("x"));
        assertTrue(activity.isFinishing());
    }
}
