package com.seldanix.sdk.internal.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;
import android.util.Log;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.SeldaNix;
import com.seldanix.sdk.TestSupport;
import com.seldanix.sdk.internal.db.KeyStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A local HTTP server stands in for the Sentry endpoint. It unzips gzip bodies and keeps each one
 * as an envelope.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private Application app;
    private HttpServer sentry;
    private final List<String> envelopes = Collections.synchronizedList(new ArrayList<String>());
    private final List<Throwable> appHandler = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.registered();
        // Port 0 lets the system pick a free port, and dsn() reads it back.
        sentry = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sentry.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            body.transferTo(bytes);
            envelopes.add(bytes.toString("UTF-8"));
            // -1 means the reply has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        sentry.start();
        // Records what reaches the app's own handler, which the crash reporter is installed in
        // front of.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> appHandler.add(e));
    }

    @After
    public void tearDown() throws Exception {
        sentry.stop(0);
        TestSupport.reset();
    }

    private String dsn() {
        return "http://key@127.0.0.1:" + sentry.getAddress().getPort() + "/1";
    }

    /**
     * The class in the only stack frame decides whether a crash counts as the SDK's or the app's.
     */
    private static Throwable thrownIn(String className, String message) {
        Throwable e = new IllegalStateException(message);
        e.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, "run", "Source.java", 7)});
        return e;
    }

    private void crash(Throwable e) {
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
    }

    @Test
    public void logsReachLogcatFromTheHandlersLevelUp() throws Exception {
        SeldaNix.initialize(app, false);
        TestSupport.drain();
        // Drops the lines initialize wrote, so only these four are compared. Debug falls below the
        // level and is not logged.
        ShadowLog.clear();
        SeldaNixLogger.debug("d");
        SeldaNixLogger.info("i");
        SeldaNixLogger.warn("w");
        SeldaNixLogger.error("e %s", "x");
        assertEquals(java.util.Arrays.asList("i", "w", "e x"), TestSupport.log("SeldaNix"));
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("SeldaNix").get(2).type);
    }

    @Test
    public void handlersGetOnlyRecordsAtTheirLevel() {
        SeldaNixLogger.init(app);
        List<String> got = new ArrayList<>();
        // A handler set at ERROR is not given the warning.
        SeldaNixLogger.getInstance().setHandlerLevel(record -> got.add(record.message), LogLevel.ERROR);
        SeldaNixLogger.warn("w");
        SeldaNixLogger.error("e");
        assertEquals(Collections.singletonList("e"), got);
    }

    @Test
    public void crashesReachSentryAndAppCrashesTheAppsHandler() throws Exception {
        KeyStore.getInstance(app).putString("user_sentry_report_dsn", dsn());
        SeldaNix.initialize(app, false);
        // An SDK crash is reported with seldanix true and kept from the app. An app crash is
        // reported with false and handed on.
        crash(thrownIn("com.seldanix.sdk.upstream2.SendQueue", "sdk fault"));
        assertEquals(1, envelopes.size());
        assertTrue(envelopes.get(0).contains("sdk fault") && envelopes.get(0).contains("\"seldanix\":\"true\""));
        assertTrue("an SDK fault does not end the app", appHandler.isEmpty());

        crash(thrownIn("com.example.app.Main", "app fault"));
        assertEquals(2, envelopes.size());
        assertTrue(envelopes.get(1).contains("app fault") && envelopes.get(1).contains("\"seldanix\":\"false\""));
        assertEquals(1, appHandler.size());
    }

    @Test
    public void storedRateZeroReportsNothing() throws Exception {
        KeyStore.getInstance(app).putString("user_sentry_report_dsn", dsn());
        // With a stored rate of 0, nothing is reported.
        KeyStore.getInstance(app).putInt(Constants.decode(""), 0);
        SeldaNix.initialize(app, false);
        crash(thrownIn("com.seldanix.sdk.upstream2.SendQueue", "sdk fault"));
        crash(thrownIn("com.example.app.Main", "app fault"));
        assertTrue(envelopes.isEmpty());
        assertEquals("an unreported app crash still ends the app", 1, appHandler.size());
    }

    @Test
    public void installAloneHandsAppCrashesOn() {
        // With no DSN anywhere, app crashes still reach the app's handler.
        CrashReporter.install(app);
        crash(thrownIn("com.example.app.Main", "app fault"));
        assertEquals(1, appHandler.size());
    }

    @Test
    public void manifestDsnIsDecodedAndKept() throws Exception {
        // The manifest holds the DSN Base64-encoded. init decodes and stores it, and it is used
        // without a user DSN.
        TestSupport.setMetaData("com.seldanix.sdk.cr", Base64.encodeToString(dsn().getBytes("UTF-8"), Base64.NO_WRAP));
        SeldaNixLogger.init(app);
        assertEquals(dsn(), KeyStore.getInstance(app).getString("user_sentry_report_manifest_dsn", null));
        crash(thrownIn("com.seldanix.sdk.upstream2.SendQueue", "sdk fault"));
        assertEquals(1, envelopes.size());
    }
}
