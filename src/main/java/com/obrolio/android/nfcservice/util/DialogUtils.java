/*
 * Shows modal dialogs on the given context. The three message helpers all pass icon -1 and a null
 * title to showDialog, so they show the error icon and no title. showDialog builds a
 * non-cancelable AlertDialog whose Ok button closes it, resets the static flag
 * NfcForegroundService.intervalMessageShown when type is 1, and finishes the activity when asked.
 * showProgressDialog sets up and shows a non-cancelable ProgressDialog and hands it back to the
 * caller.
 */
package com.obrolio.android.nfcservice.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.obrolio.android.nfcservice.NfcForegroundService;
import com.obrolio.android.nfcservice.R;

public class DialogUtils {

    /**
     * Sentinel icon id; showDialog swaps any icon equal to it for errorIcon.
     */
    public static int noIcon = -1;
    private static int errorIcon = R.drawable.indicator_input_error;

    public static void showMessage(Context contextparam, String message, final int type) {
        showMessageWithIcon(contextparam, message, null, type);
    }

    public static void showMessageWithIcon(Context context, String message, String title, final int type) {
        showDialog(context, message, -1, null, false, type);
    }

    public static void showMessageAndFinish(Context context, String message, String title, boolean finish) {
        showDialog(context, message, -1, null, finish, 0);
    }

    /**
     * When finish is true, context must be an Activity, because the Ok handler casts it before
     * calling finish.
     */
    public static void showDialog(final Context context, String message, int icon, String title, final boolean finish, final int type) {
        androidx.appcompat.app.AlertDialog.Builder mDialog = new androidx.appcompat.app.AlertDialog.Builder(context)
                .setMessage(message).setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // Type 1 marks a message raised by NfcForegroundService; dismissing it
                        // clears that service's static intervalMessageShown flag.
                        if (type == 1) {
                            NfcForegroundService.intervalMessageShown = false;
                        }

                        if (finish) {
                            ((Activity) context).finish();
                        }
                    }
                });

        if (title != null) {
            mDialog.setTitle(title);
        }

        // An icon of -1 never loads that id and uses the error drawable instead; any other id is
        // looked up as a resource.
        if (icon != noIcon) {
            Drawable drawable = context.getResources().getDrawable(icon);
            if (drawable != null) {
                mDialog.setIcon(drawable);
            }
        } else {
            mDialog.setIcon(context.getResources().getDrawable(errorIcon));
        }
        mDialog.create().show();
    }

    /**
     * Returns null only if building or configuring the dialog throws (a null message fails at
     * replace); if just show() fails, the dialog is still returned.
     */
    public static ProgressDialog showProgressDialog(final Context context, String message, int type, boolean indeterminate,
                                                    int progress, int max) {
        try {
            ProgressDialog pd = new ProgressDialog(context);
            // Turns each two-character backslash-n sequence into a real line break, so the text
            // a\nb shows as two lines.
            message = message.replace("\\n", "\n");
            pd.setMessage(message);
            pd.setIndeterminate(indeterminate);
            pd.setProgressStyle(type);
            pd.setMax(max);
            pd.setProgress(progress);
            pd.setCancelable(false);
            try {
                pd.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return pd;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
