/*
 * Thin wrappers over android.util.Log; the tagless d() and printStackTrace() log under the fixed
 * tag SafeDK.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    // Logs the stack of the calling thread.
    public static void printStackTrace() {
        // The Throwable is created only to capture the current stack; it is never thrown.
        Log.e(TAG, Log.getStackTraceString(new Throwable("Stack trace of " + Thread.currentThread().getName())));
    }
}
