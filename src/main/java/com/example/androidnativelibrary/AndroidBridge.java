/*
 * Exposes static Android UI helpers to a Unity game: progress spinner, alert and confirmation
 * dialogs, toasts, and an image picker, each built on UnityPlayer.currentActivity. Results go back
 * to Unity through Notify, which sends a method name and a string to the GameObject
 * "AndroidNativePluginGO". The picker runs inside an invisible instance of this fragment:
 * OpenGallary adds it, onCreate launches the document chooser, and onActivityResult removes the
 * fragment and reports the file path or a failure.
 */
package com.example.androidnativelibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

public class AndroidBridge extends Fragment {
    private static final String GalleryTAG = "OpenGallary";
    private static final int REQUEST_CODE_OpenGallary = 1;
    /**
     * Static so DismissProgressBar can reach the dialog; each ShowProgressBar call overwrites it,
     * so only the most recently shown spinner can be dismissed.
     */
    private static ProgressDialog nDialog;
    /**
     * Chooses what onCreate launches; 1 opens the image picker, and the default 0 launches
     * nothing.
     */
    private int Required_Component_Tag = 0;

    private static void Notify(String methodName, String callValue) {
        UnityPlayer.UnitySendMessage("AndroidNativePluginGO", methodName, callValue);
    }

    public static void ShowProgressBar(String Title, String Description, boolean isCancelable) {
        nDialog = new ProgressDialog(new ContextThemeWrapper(UnityPlayer.currentActivity, 0));
        nDialog.setMessage(Description);
        nDialog.setTitle(Title);
        nDialog.setIndeterminate(true);
        nDialog.setCancelable(isCancelable);
        // The spinner style matches the indeterminate setting above.
        nDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        nDialog.show();
    }

    /**
     * Any exception is swallowed, including the NullPointerException thrown when no spinner was
     * ever shown.
     */
    public static void DismissProgressBar() {
        try {
            nDialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    public static void ShowMessage(String Title, String Message, final String Button) {
        AlertDialog.Builder dialouge = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, 0));
        dialouge.setTitle(Title);
        dialouge.setMessage(Message);
        // The empty listener only lets the button close the dialog; no result is sent to Unity.
        dialouge.setPositiveButton(Button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // With cancelling disabled, back or outside taps cannot close it, so the button is the
        // only way out.
        dialouge.setCancelable(false);
        dialouge.show();
    }

    public static void ConfirmationDialouge(String Title, String Message, final String Button_Name_1, final String Button_Name_2) {
        AlertDialog.Builder dialouge = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, 0));
        dialouge.setTitle(Title);
        dialouge.setMessage(Message);
        dialouge.setPositiveButton(Button_Name_1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unity gets the button label inside a fixed phrase, e.g. Button_Name_1 "Yes"
                // sends "On Yes Press".
                AndroidBridge.Notify("PositiveButtonPress", "On " + Button_Name_1 + " Press");
            }
        });
        dialouge.setNegativeButton(Button_Name_2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AndroidBridge.Notify("NegativeButtonPress", "On " + Button_Name_2 + " Press");
            }
        });
        dialouge.setCancelable(false);
        dialouge.show();
    }

    public static void OpenGallary() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Notify("OnFailure", "No Activity Found,Contact with Developer.");
            return;
        }
        AndroidBridge newFragment = new AndroidBridge();
        // Set before the commit so that onCreate, which runs once the transaction executes,
        // already sees the tag.
        newFragment.Required_Component_Tag = 1;
        // The fragment has no view; it exists so the picker's result is delivered to its
        // onActivityResult.
        activity.getFragmentManager().beginTransaction().add(newFragment, GalleryTAG).commit();
    }

    private void OpenRequiredComponent() {
        if (this.Required_Component_Tag == 1) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.OPEN_DOCUMENT");
            intent.setType("image/*");
            intent.addCategory("android.intent.category.OPENABLE");
            // Request code 1 is the value onActivityResult matches to recognise this pick.
            safedkStartActivityForResult(this, safedkCreateChooser(intent, "Choose File"), REQUEST_CODE_OpenGallary);
        }
    }

    @Override // android.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OpenRequiredComponent();
    }

    @Override // android.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_OpenGallary:
                // The helper fragment is removed before the result is inspected, so every picker
                // outcome ends its life; other request codes leave it attached.
                FragmentManager fm = getActivity().getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.remove(this);
                fragmentTransaction.commit();
                // A cancelled pick, or one that returns no data, falls through to the
                // failure below.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    Context mContext = getActivity().getApplicationContext();
                    try {
                        // Exceptions from FileUtils.getPath become a generic "File Select Error"
                        // for Unity rather than propagating.
                        String path = FileUtils.getPath(mContext, uri);
                        Notify("OnSuccess", path);
                        return;
                    } catch (Exception e) {
                        Notify("OnFailure", "File Select Error");
                        return;
                    }
                }
                Notify("OnFailure", "Failed to pic the image");
                return;
            default:
                return;
        }
    }

    public static void ShowToast(String Message, int Time) {
        // Only 1 selects LENGTH_LONG; every other value, including 0 or negatives, gives
        // LENGTH_SHORT.
        if (Time == 1) {
            Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), Message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), Message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs the call, then starts the activity on the given fragment so its onActivityResult gets
     * the result.
     */
    public static void safedkStartActivityForResult(AndroidBridge androidBridge, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/example/androidnativelibrary/AndroidBridge;->startActivityForResult(Landroid/content/Intent;I)V");
        // With a null intent nothing is launched, so neither onActivityResult nor any Unity
        // callback follows.
        if (intent == null) {
            return;
        }
        androidBridge.startActivityForResult(intent, requestCode);
    }

    public static Intent safedkCreateChooser(Intent intent, CharSequence title) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->createChooser(Landroid/content/Intent;Ljava/lang/CharSequence;)Landroid/content/Intent;");
        if (intent == null) {
            // A null intent yields an object from DexBridge.generateEmptyObject instead of a
            // chooser built around null.
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");
        }
        return Intent.createChooser(intent, title);
    }
}
