package com.safedk.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.safedk.android.analytics.reporters.CrashReporter;

import java.util.UUID;

public class SafeDK {
    private static final String TAG = "SafeDK";
    private static final String PREFS_NAME = "SafeDKPrefs";
    private static final String USER_ID = "USER_ID";
    /**
     * Null until start(). HttpConnection.connect() dereferences it, so connecting before start()
     * throws NullPointerException.
     */
    private static SafeDK instance = null;

    private final Context context;
    private final String serverUrl;

    private SafeDK(Context context, String serverUrl) {
        this.context = context;
        this.serverUrl = serverUrl;
    }

    /**
     * The app's start: reports go to serverUrl (offline when it is null or empty). Installs the
     * crash reporter as the default uncaught-exception handler, in front of the previous one, and
     * resends the reports that earlier runs stored.
     */
    public static synchronized void start(Context context, String serverUrl) {
        // The application context keeps the singleton from holding on to an Activity.
        instance = new SafeDK(context.getApplicationContext(), serverUrl);
        // Each call wraps whatever handler is current, so calling start() twice chains two crash
        // reporters.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashReporter(instance.context, Thread.getDefaultUncaughtExceptionHandler(), TAG));
        // Runs after the handler is installed, so an uncaught exception while resending on this
        // thread reaches the new reporter.
        new CrashReporter().sendUnsentReports();
    }

    public static SafeDK getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    // Offline mode: started without a server URL.
    public boolean isOfflineMode() {
        return TextUtils.isEmpty(serverUrl);
    }

    // The installation id, made once and kept in the app's preferences.
    public synchronized String getUserId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userId = prefs.getString(USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            // commit() writes synchronously, and the method lock keeps two threads from storing
            // different ids.
            prefs.edit().putString(USER_ID, userId).commit();
        }
        return userId;
    }

    public MetaData getMetaData() {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // No package info: no meta-data.
        }
        // Never null: a missing package or missing meta-data gives an empty Bundle.
        return new MetaData(metaData == null ? new Bundle() : metaData);
    }

    // The VERSION_NAME of the SDK's BuildConfig where the app carries one, else null.
    public String getSdkVersion(String sdkPackage) {
        try {
            // "com.unity3d" looks up "com.unity3d.BuildConfig". A missing class or field, or a
            // value that is not a String, gives null through the catch.
            return (String) Class.forName(sdkPackage + ".BuildConfig").getField("VERSION_NAME").get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The app's manifest meta-data.
     */
    public static class MetaData {
        private final Bundle bundle;

        MetaData(Bundle bundle) {
            this.bundle = bundle;
        }

        public Bundle toBundle() {
            return bundle;
        }
    }
}
