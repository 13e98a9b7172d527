/*
 * Tells whether this process is in the foreground, through one shared instance that holds no
 * state.
 */
package com.safedk.android.internal;

import android.app.ActivityManager;

public class AppStateTracker {
    private static final AppStateTracker instance = new AppStateTracker();

    public static AppStateTracker getInstance() {
        return instance;
    }

    // True when the app's process is not in the foreground.
    public boolean isInBackground() {
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        // getMyMemoryState fills in the calling process's importance; any level other than
        // foreground counts as background.
        return state.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
