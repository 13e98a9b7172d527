/*
 * Stand-in for the SDK's statistics collector, which would outgrow its one caller here: it only
 * logs each crash that CrashReporter tells it of.
 */
package com.safedk.android.analytics;

import android.util.Log;

public class StatsCollector {
    private static final String TAG = "StatsCollector";
    private static final StatsCollector instance = new StatsCollector();

    public static StatsCollector getInstance() {
        return instance;
    }

    public void onCrash() {
        Log.d(TAG, "crash recorded");
    }
}
