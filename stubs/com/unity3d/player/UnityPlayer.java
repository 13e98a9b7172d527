/*
 * Stand-in for the Unity engine's player (the engine is not rebuilt here): it holds the activity
 * that Unity runs in and logs each message that the plug-in sends to a scene object, so that a run
 * shows what Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";
    public static Activity currentActivity;

    /**
     * Only logs; Unity delivers the message.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
