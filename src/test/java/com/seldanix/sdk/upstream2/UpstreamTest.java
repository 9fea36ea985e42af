package com.seldanix.sdk.upstream2;

import static com.seldanix.sdk.TestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.TestSupport;
import com.seldanix.sdk.internal.db.CollectionDb;
import com.seldanix.sdk.internal.db.KeyStore;
import com.seldanix.sdk.internal.db.UpstreamMessageDb;
import com.seldanix.sdk.message.MessageStore;
import com.seldanix.sdk.task.TaskResult;
import com.seldanix.sdk.task.tasks.UpstreamSendTask;
import com.seldanix.sdk.util.JsonArray;
import com.seldanix.sdk.util.Pack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpstreamTest {
    private Application app;
    private SendQueue queue;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        queue = SendQueue.getInstance(app);
        TestSupport.registered();
    }

    private static String text(int length) {
        // A string of the given number of 'x' characters.
        return new String(new char[length]).replace('\0', 'x');
    }

    private int stored(String type) {
        JsonArray items = new CollectionDb(app).loadCollections().get(type);
        // Gives 0 when the type has never been stored.
        return items == null ? 0 : items.size();
    }

    @Test
    public void immediateTypesAreSentAtOnceOthersAreStored() {
        TestSupport.setSenderId("42");
        Pack item = new Pack();
        item.put("k", "v");
        // A type that is not sent immediately is only stored.
        queue.savePack("events", item);
        queue.saveString("events", "plain");
        assertEquals(0, sent().size());
        assertEquals(2, stored("events"));

        // This type is sent at once, and the message carries the device id.
        queue.savePack(Constants.decode(""), item);
        assertEquals(1, sent().size());
        assertTrue(sent().get(0).contains("device_id="));

        // Any type can be switched to immediate sending.
        queue.setSendImmediate("events", true);
        queue.saveString("events", "now");
        assertEquals(2, sent().size());
    }

    @Test
    public void storedDataIsSentOnceItPassesThreeThousandBytes() {
        TestSupport.setSenderId("42");
        // 1400 + 1400 = 2800, still under the 3000 that triggers a send.
        queue.saveString("events", text(1400));
        queue.saveString("events", text(1400));
        assertEquals(0, sent().size());

        queue.flushAll(false);
        assertEquals("under a full chunk nothing is sent", 0, sent().size());
        assertEquals(2, stored("events"));

        // 2800 + 300 = 3100 passes 3000, so everything is sent and the stored items and the
        // running size total are reset.
        queue.saveString("events", text(300));
        assertEquals(1, sent().size());
        assertEquals(0, stored("events"));
        assertEquals(0, KeyStore.getInstance(app).getInt("_$_sch_total_size", -1));
    }

    @Test
    public void aListThatFailsToStoreLeavesNoTransactionOpen() {
        JsonArray items = new JsonArray();
        // The null item makes saveList throw, yet its transaction must still be ended.
        items.add(null);
        try {
            queue.saveList("events", items);
        } catch (NullPointerException expected) {
        }
        assertFalse(new CollectionDb(app).database.inTransaction());
    }

    @Test
    public void flushAllSendsEverythingStored() {
        TestSupport.setSenderId("42");
        queue.saveString("events", "a");
        queue.saveString("clicks", "b");
        // One message carries every stored type, each under its own key.
        queue.flushAll(true);
        assertEquals(1, sent().size());
        assertTrue(sent().get(0).contains("events=[\"a\"]"));
        assertTrue(sent().get(0).contains("clicks=[\"b\"]"));
        assertEquals(0, stored("events") + stored("clicks"));
    }

    @Test
    public void failedSendIsStoredForItsRetryTask() {
        Pack data = new Pack();
        data.put(Constants.decode(""), "m1");
        // No sender id is set, so the send fails and the message is kept for retry with type
        // UPSTREAM.
        new UpstreamSender(app).sendWithFallback(data);

        assertEquals(0, sent().size());
        Pack stored = KeyStore.getInstance(app).getJson(MessageStore.toKey("m1"));
        assertNotNull(stored);
        assertEquals("UPSTREAM", stored.getString(Constants.decode(""), null));
    }

    @Test
    public void retryTaskSendsAndDeletesOrAsksAgainOrFails() {
        Pack message = new Pack();
        message.put("k", "v");
        MessageStore.getInstance().storeUpstream(app, message, "m1");
        Pack task = new Pack();
        task.put(Constants.decode(""), "m1");

        // A failed send asks to be run again and keeps the message. Success sends and deletes it.
        // A missing message or a null task fails.
        assertEquals("no sender id: sending fails", TaskResult.RESCHEDULE, new UpstreamSendTask().run(app, task));
        assertNotNull(KeyStore.getInstance(app).getJson(MessageStore.toKey("m1")));

        TestSupport.setSenderId("42");
        assertEquals(TaskResult.SUCCESS, new UpstreamSendTask().run(app, task));
        assertEquals(1, sent().size());
        assertTrue(sent().get(0).contains("k=v"));
        assertNull(KeyStore.getInstance(app).getJson(MessageStore.toKey("m1")));

        assertEquals("nothing stored", TaskResult.FAIL, new UpstreamSendTask().run(app, task));
        assertEquals(TaskResult.FAIL, new UpstreamSendTask().run(app, null));
    }

    @Test
    public void unacknowledgedMessagesAreResent() {
        TestSupport.setSenderId("42");
        Pack data = new Pack();
        data.putInt(Constants.decode(""), 0);
        UpstreamMessageDb.getInstance(app).insertRefactoredMessage(data, "m1");

        // A cutoff just after now makes the message inserted this millisecond count as outdated.
        UpstreamMessageDb.getInstance(app).resendOutdated(System.currentTimeMillis() + 1);
        assertEquals(1, sent().size());

        UpstreamMessageDb.getInstance(app).deleteMessage("m1");
        // Both the original id and the resend's id are deleted before the check.
        UpstreamMessageDb.getInstance(app).deleteMessage(TestSupport.lastSentId());
        UpstreamMessageDb.getInstance(app).resendOutdated(System.currentTimeMillis() + 1);
        assertEquals("acknowledged messages are not resent", 1, sent().size());
    }
}
