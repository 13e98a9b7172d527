/*
 * Robolectric tests of AndroidBridge's progress dialog, message and confirmation dialogs, toast
 * and image picker. Each test gets a fresh resumed Activity set as UnityPlayer.currentActivity.
 * Messages to Unity are read from ShadowLog entries under UnityPlayer.TAG and compared as whole
 * strings such as "AndroidNativePluginGO.OnSuccess: <path>". Picker tests go through pick(), which
 * checks the request and replays a picker result. Dialog clicks and results are handled on the
 * main looper, so steps idle it before asserting.
 */
package com.example.androidnativelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {
    /**
     * Recreated before each test; pick() delivers results to it.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void tearDown() {
        // Cleared so this activity is not left in the static field for other tests.
        UnityPlayer.currentActivity = null;
    }

    /**
     * Messages sent to Unity so far, in the order they were logged.
     */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void progressBarShowsSpinnerAndDismisses() {
        // The dialog must be indeterminate, a spinner rather than a progress bar.
        AndroidBridge.ShowProgressBar("Loading", "Please wait", false);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.isIndeterminate());
        assertEquals("Loading", shadowOf(dialog).getTitle());
        AndroidBridge.DismissProgressBar();
        // The same dialog object is checked, so DismissProgressBar must hide the one already
        // showing.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void messageClosesOnlyThroughItsButton() {
        AndroidBridge.ShowMessage("Title", "Message", "OK");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Not cancelable: back or an outside tap must not close it, only its button.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog dismisses after a button click through a posted message, so the looper is
        // drained before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The message dialog's button sends nothing to Unity.
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void confirmationButtonsNotifyUnity() {
        AndroidBridge.ConfirmationDialouge("Quit", "Sure?", "Yes", "No");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new dialog is opened because the first one closed on click; getLatestAlertDialog then
        // returns the new one.
        AndroidBridge.ConfirmationDialouge("Quit", "Sure?", "Yes", "No");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Order matters, and each text is built from the button label: "Yes" gives "On Yes Press",
        // "No" gives "On No Press".
        assertEquals(List.of("AndroidNativePluginGO.PositiveButtonPress: On Yes Press",
                "AndroidNativePluginGO.NegativeButtonPress: On No Press"), unityMessages());
    }

    @Test
    public void toastIsLongOnlyForTimeOne() {
        // Time 1 must give LENGTH_LONG.
        AndroidBridge.ShowToast("long", 1);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Time 2 must give LENGTH_SHORT.
        AndroidBridge.ShowToast("short", 2);
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        assertEquals("short", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the picker, checks what it asked for and answers it as the system picker would. */
    private void pick(int resultCode, Intent data) {
        AndroidBridge.OpenGallary();
        // Runs posted work so the picker activity has been started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The picker result is expected under request code 1.
        assertEquals(1, started.requestCode);
        Intent request = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("image/*", request.getType());
        // receiveResult routes by the started intent, so that same intent must be passed back.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        // The bridge's fragment tagged OpenGallary must be gone once the result is handled,
        // whatever the outcome.
        assertNull(activity.getFragmentManager().findFragmentByTag("OpenGallary"));
    }

    @Test
    public void pickedImageIsCopiedToAReadableFile() throws Exception {
        // Arbitrary bytes; only their round trip, byte for byte, is checked.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        pick(Activity.RESULT_OK, new Intent().setData(uri));
        String message = unityMessages().get(0);
        String prefix = "AndroidNativePluginGO.OnSuccess: ";
        assertTrue(message, message.startsWith(prefix));
        // The path after the prefix must name a file holding exactly the picked bytes, copied from
        // the content Uri.
        assertArrayEquals(image, Files.readAllBytes(Paths.get(message.substring(prefix.length()))));
    }

    @Test
    public void pickerFailuresNotifyUnity() {
        // Cancelled pick.
        pick(Activity.RESULT_CANCELED, null);
        // OK result but no data intent.
        pick(Activity.RESULT_OK, null);
        // No stream is registered for this Uri, so opening it fails.
        pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/missing")));
        // With no current activity the bridge must report failure without starting a picker.
        UnityPlayer.currentActivity = null;
        AndroidBridge.OpenGallary();
        // Cancel and missing data give the same text; the unreadable Uri gives File Select Error.
        assertEquals(List.of("AndroidNativePluginGO.OnFailure: Failed to pic the image",
                "AndroidNativePluginGO.OnFailure: Failed to pic the image",
                "AndroidNativePluginGO.OnFailure: File Select Error",
                "AndroidNativePluginGO.OnFailure: No Activity Found,Contact with Developer."), unityMessages());
    }
}
