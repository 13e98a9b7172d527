/*
 * Calls each AndroidBridge entry point in turn and prints what comes of it. It shows and dismisses
 * the progress bar, clicks through a message and a confirmation dialog, shows a toast and answers
 * the image picker with a registered content Uri. Robolectric's shadows play the device and its
 * looper. Messages the bridge sends to Unity are read back from the log under UnityPlayer.TAG.
 */
package com.example.androidnativelibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

/**
 * Does Unity's part: calls the bridge as a C# script would, then stands in for the player and the
 * system picker, and prints what Unity received. Run with: mvn test -Dtest=AndroidBridgeExample
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeExample {
    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so it can show dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The bridge finds its activity through this static field, so it must be set before any
        // bridge call.
        UnityPlayer.currentActivity = activity;

        AndroidBridge.ShowProgressBar("Loading", "Fetching your rabbits", false);
        // getLatestDialog() returns the last dialog shown, here the progress dialog.
        System.out.println("Progress bar showing: " + ShadowDialog.getLatestDialog().isShowing());
        AndroidBridge.DismissProgressBar();
        System.out.println("Progress bar showing after dismiss: " + ShadowDialog.getLatestDialog().isShowing());

        AndroidBridge.ShowMessage("Welcome", "Your rabbits missed you", "OK");
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Message dialog: " + shadowOf(message).getTitle() + " / " + shadowOf(message).getMessage());
        // Closes the message dialog; nothing is sent to Unity for it.
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AndroidBridge.ConfirmationDialouge("Quit", "Leave the game?", "Yes", "No");
        // The positive click sends PositiveButtonPress to Unity, printed at the end.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AndroidBridge.ShowToast("Saved", 1);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        AndroidBridge.OpenGallary();
        // Runs the main looper's queued work so the picker request has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The document request travels inside EXTRA_INTENT of the started intent, so it is read
        // from that extra.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("Picker opened: " + picker.intent.getParcelableExtra(Intent.EXTRA_INTENT));
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        // Gives the content resolver bytes for this Uri, so the bridge can open and copy the
        // picked file.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        // Answers the request as the system picker would, with the picked Uri as data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Lets the bridge finish handling the result before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Unity received:");
        // Each message sent to Unity is one log entry under this tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("  " + item.msg);
        }
    }
}
