/*
 * Robolectric tests of CrashReporter. An uncaught crash is sent and then passed to the previous
 * handler. When the server cannot be reached the report is stored and sent again at the next
 * SafeDK.start. In inactive mode nothing is reported or logged. classify and findOrigin charge a
 * frame or a throwable to the app, an SDK package or nothing. Each test installs a recording
 * default handler and a new CrashServer; tearDown restores the handler and turns active mode off
 * so static state does not leak.
 */
package com.safedk.android.analytics.reporters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.safedk.android.SafeDK;
import com.safedk.backend.CrashServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Throwables that reached the handler installed before SafeDK.start, which the reporter wraps.
     */
    private final List<Throwable> previousHandlerGot = new ArrayList<>();
    private Thread.UncaughtExceptionHandler saved;
    private CrashServer server;

    @Before
    public void setUp() throws Exception {
        saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> previousHandlerGot.add(throwable));
        server = new CrashServer(0);
    }

    @After
    public void tearDown() {
        CrashReporter.setActiveMode(false);
        Thread.setDefaultUncaughtExceptionHandler(saved);
        server.stop();
    }

    private static void crashAThread() throws InterruptedException {
        Thread thread = new Thread(() -> {
            // The wrapped cause is what the report's CAUSE field must name.
            throw new IllegalStateException("boom", new ArithmeticException("root"));
        });
        thread.start();
        thread.join();
    }

    private File[] storedReports() {
        // Unsent reports are kept in the app's files dir under this name prefix.
        return app.getFilesDir().listFiles((dir, name) -> name.startsWith("safedk_crash_"));
    }

    @Test
    public void uncaughtCrashIsSentThenPreviousHandlerRuns() throws Exception {
        // Started after setUp's handler is installed, so the reporter wraps that handler.
        SafeDK.start(app, server.getUrl());
        CrashReporter.setActiveMode(true);
        crashAThread();
        // The report is already sent: join returned only after the uncaught handler finished.
        assertEquals(1, server.getReports().size());
        JSONObject report = new JSONObject(server.getReports().get(0));
        assertFalse(report.getBoolean("CAUGHT_EXCEPTION"));
        // A crash thrown from code in this com.safedk package is charged to com.safedk.
        assertEquals("com.safedk", report.getString("SDK"));
        // CAUSE names the innermost cause, the ArithmeticException, not the thrown
        // IllegalStateException.
        assertTrue(report.getString("CAUSE").startsWith("class java.lang.ArithmeticException: "));
        // The report carries the installation id that SafeDK keeps in preferences.
        assertEquals(SafeDK.getInstance().getUserId(), report.getString("INSTALLATION_ID"));
        // The previous handler gets the thrown throwable itself, not its cause.
        assertEquals("boom", previousHandlerGot.get(0).getMessage());
        // A report that was sent leaves no stored file.
        assertEquals(0, storedReports().length);
    }

    @Test
    public void unsentReportIsStoredThenResentAtNextStart() throws Exception {
        String url = server.getUrl();
        // The URL is kept but the server stopped, so sending to it fails.
        server.stop();
        SafeDK.start(app, url);
        CrashReporter.setActiveMode(true);
        crashAThread();
        // The failed send leaves exactly one stored file, and the previous handler still runs.
        assertEquals(1, storedReports().length);
        assertEquals(1, previousHandlerGot.size());

        // A new server, at a new URL, stands for a reachable back end.
        server = new CrashServer(0);
        SafeDK.start(app, server.getUrl());
        // The test does not assume resending finishes inside start(): it polls every 50 ms, for up
        // to 5000 ms, until a report has arrived and the stored file is gone.
        long deadline = System.currentTimeMillis() + 5000;
        while ((server.getReports().isEmpty() || storedReports().length > 0) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(1, server.getReports().size());
        assertEquals("com.safedk", new JSONObject(server.getReports().get(0)).getString("SDK"));
        assertEquals(0, storedReports().length);
    }

    @Test
    public void inactiveReporterOnlyHandsOn() throws Exception {
        SafeDK.start(app, server.getUrl());
        // Without active mode the crash is only passed on to the previous handler.
        crashAThread();
        new CrashReporter().logCaughtException(new RuntimeException("quiet"));
        assertTrue(server.getReports().isEmpty());
        assertEquals(0, storedReports().length);
        assertEquals(1, previousHandlerGot.size());
        // While inactive, logCaughtException logs nothing containing the message.
        assertTrue(ShadowLog.getLogsForTag("CrashReporter").stream().noneMatch(l -> l.msg.contains("quiet")));

        CrashReporter.setActiveMode(true);
        new CrashReporter().logCaughtException(new RuntimeException("loud"));
        assertTrue(ShadowLog.getLogsForTag("CrashReporter").stream()
                .anyMatch(l -> l.msg.startsWith("Caught SafeDK exception: java.lang.RuntimeException: loud\n")));
    }

    private static StackTraceElement frame(String className, String method, String file) {
        // The line number is fixed at 1; these tests vary only the class, method and file names.
        return new StackTraceElement(className, method, file, 1);
    }

    private static String origin(CrashOrigin origin) {
        return origin == null ? null : origin.getSdkPackage();
    }

    @Test
    public void classifyRules() {
        CrashReporter reporter = new CrashReporter(app, null, "test");
        // A class under the app's own package is charged to the application.
        assertEquals(ReportBase.APPLICATION, origin(reporter.classify(frame(app.getPackageName() + ".Main", "run", "Main.java"))));
        StackTraceElement special = frame("com.safedk.android.internal.special.Hook", "run", "Hook.java");
        // With both boolean arguments false, an internal.special frame gives PARTIAL_PREFIX.
        assertEquals(ReportBase.PARTIAL_PREFIX, origin(reporter.classify(special, false, false)));
        // An internal.partials class gives PARTIAL_PREFIX too, even with file UnityPlayer.java.
        assertEquals(ReportBase.PARTIAL_PREFIX, origin(reporter.classify(
                frame("com.safedk.android.internal.partials.UnityBridge", "run", "UnityPlayer.java"), false, false)));
        // The one-argument overload charges the same internal.special frame to com.safedk.
        assertEquals("com.safedk", origin(reporter.classify(special)));
        StackTraceElement io = frame("com.safedk.android.internal.Stream", "read", "Stream.java");
        // Both flags false gives INTERNAL_PREFIX for this internal read frame.
        assertEquals(ReportBase.INTERNAL_PREFIX, origin(reporter.classify(io, false, false)));
        // With the second flag true the same frame is charged to com.safedk.
        assertEquals("com.safedk", origin(reporter.classify(io, false, true)));
        // A class under a mapped SDK prefix is charged to that SDK.
        assertEquals("com.unity3d", origin(reporter.classify(frame("com.unity3d.player.UnityPlayer", "run", "UnityPlayer.java"))));
        // An unmapped package outside the platform counts as application code.
        assertEquals(ReportBase.APPLICATION, origin(reporter.classify(frame("org.example.Game", "run", "Game.java"))));
        // Frames of java. and android. classes give null, so they decide nothing.
        assertNull(reporter.classify(frame("java.lang.Thread", "run", "Thread.java")));
        assertNull(reporter.classify(frame("android.os.Handler", "dispatchMessage", "Handler.java")));
    }

    @Test
    public void findOriginRules() {
        CrashReporter reporter = new CrashReporter(app, null, "test");
        Throwable cause = new RuntimeException("cause");
        cause.setStackTrace(new StackTraceElement[] {
                frame("java.io.File", "open", "File.java"),
                frame("com.safedk.android.internal.special.Hook", "run", "Hook.java"),
                frame("com.google.firebase.components.EventBus", "publish", "EventBus.java")});
        Throwable outer = new RuntimeException("outer", cause);
        outer.setStackTrace(new StackTraceElement[] {frame("com.unity3d.player.UnityPlayer", "run", "UnityPlayer.java")});
        // The cause outranks the outer Unity frame; inside it, the java.io and internal.special
        // frames are passed over and the Firebase EventBus frame is chosen.
        CrashOrigin found = reporter.findOrigin(outer);
        assertEquals("com.google.firebase", found.getSdkPackage());
        assertEquals(cause.getStackTrace()[2], found.getFrame());

        Throwable platformOnly = new RuntimeException();
        platformOnly.setStackTrace(new StackTraceElement[] {frame("java.lang.Thread", "run", "Thread.java")});
        // Only platform frames means no origin at all.
        assertNull(reporter.findOrigin(platformOnly));
    }
}
