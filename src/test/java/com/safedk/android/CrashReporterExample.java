/*
 * Runs the crash path end to end. It starts a local CrashServer, starts SafeDK with its URL, turns
 * active mode on and lets a thread die with an uncaught exception. Each report body the server
 * received is parsed as JSON, and its SDK, CAUSE and first stack line are printed.
 */
package com.safedk.android;

import com.safedk.android.analytics.reporters.CrashReporter;
import com.safedk.backend.CrashServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the app's part: starts the crash back end stand-in, starts SafeDK with its address, lets an
 * exception escape a thread and prints the report that the server received.
 * Run with: mvn test -Dtest=CrashReporterExample
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterExample {
    @Test
    public void run() throws Exception {
        CrashServer server = new CrashServer(0);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // SafeDK.start wraps whatever default handler exists when it runs, so this one must be
        // installed first.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) ->
                System.out.println("previous handler got: " + throwable));
        try {
            SafeDK.start(RuntimeEnvironment.getApplication(), server.getUrl());
            // Reports are sent only in active mode.
            CrashReporter.setActiveMode(true);
            Thread game = new Thread(() -> {
                throw new IllegalStateException("rabbit escaped");
            }, "game");
            game.start();
            // The uncaught handler runs on the dying thread, so join returns only after reporting
            // is done.
            game.join();

            for (String body : server.getReports()) {
                JSONObject report = new JSONObject(body);
                System.out.println("server received a report:");
                System.out.println("  SDK: " + report.getString("SDK"));
                System.out.println("  CAUSE: " + report.getString("CAUSE"));
                // Only the first line, the throwable's own header.
                System.out.println("  STACK_TRACE: " + report.getString("STACK_TRACE").split("\n")[0]);
            }
        } finally {
            // Restores static state so other tests in the same JVM start clean.
            CrashReporter.setActiveMode(false);
            Thread.setDefaultUncaughtExceptionHandler(previous);
            server.stop();
        }
    }
}
