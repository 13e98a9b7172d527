/*
 * Asks the ActivityManager whether the system considers memory low.
 */
package com.safedk.android.utils;

import android.app.ActivityManager;
import android.content.Context;

public class DeviceUtils {
    public static boolean isLowMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        // Set by the system when available memory falls below its threshold.
        return memoryInfo.lowMemory;
    }
}
