/*
 * Checks whether the app can show its notifications and run in the background, and when it cannot,
 * shows a dialog that can't be cancelled, whose positive button opens the matching system settings
 * screen. checkNotificationSetup is the entry point: it picks the notification check or the
 * battery check, and each dialog's listener calls the settings opener for its case. Dialog texts
 * come from ResourceManager for the default app, and each settings launch catches its exceptions
 * and only prints them.
 */
package com.obrolio.utils;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.obrolio.R;
import com.obrolio.resources.ResourceManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class NotificationHelper {

    /**
     * On API 32 and below, a disabled app-level setting or a disabled ObrolioServiceChannel shows
     * the notification dialog and skips the battery check; on API 33 and above the notification
     * state is never checked.
     */
    public static void checkNotificationSetup(Context context) {
        // On API 32 and below, check notifications first
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2
                && (!areNotificationsEnabled(context) || !isChannelEnabled(context, "ObrolioServiceChannel"))) {
            showNotificationDialog(context);
        } else {
            // Reached on API 33 and above, or on older versions when both notification checks
            // pass, so each call shows at most one dialog.
            if (isBackgroundRestricted(context)) {
                showBatteryDialog(context);
            }
        }
    }

    private static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }


    /**
     * Treats a channel that does not exist as enabled and only an importance of NONE as disabled;
     * below API 26 there are no channels, so the app-wide setting is used instead.
     */
    private static boolean isChannelEnabled(Context context, String channelId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!TextUtils.isEmpty(channelId)) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
                // An empty channel id counts as disabled on API 26 and above.
                return false;
            } else {
                return NotificationManagerCompat.from(context).areNotificationsEnabled();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure counts as enabled, so an error alone never brings up the dialog.
            return true;
        }
    }



    /**
     * Builds one of three intents by API level: the app notification settings on 26 and up, the
     * same screen by its literal action and extras on 21 to 25, and the app details screen before
     * that.
     */
    private static void openNotificationSettings(Context context) {
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
            }
            // Failures such as no activity handling the intent are caught below and only printed.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void showNotificationDialog(Context context) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    openNotificationSettings(context);
                }
            }
        };

        // Literal backslash-n sequences in the message become real line breaks; both buttons share
        // the listener, which acts only on the positive one.
        new MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialogStyle)
                .setMessage(ResourceManager.getInstance().getStringForDefaultApp("@string/$androidSettingsNotificationsDialogMessage").replace("\\n", "\n"))
                .setPositiveButton(ResourceManager.getInstance().getStringForDefaultApp("@string/$androidSettingsNotificationsDialogShow"), listener)
                .setNegativeButton(ResourceManager.getInstance().getStringForDefaultApp("@string/$androidSettingsNotificationsDialogCancel"), listener)
                .setCancelable(false) // Prevent dialog from being canceled by tapping outside
                .show();
    }

    /**
     * Background restriction is checked from API 28; earlier versions and any failure report
     * false, so no battery dialog is shown then.
     */
    private static boolean isBackgroundRestricted(Context context)  {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                return activityManager.isBackgroundRestricted();
            } else {

                return false;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    private static void showBatteryDialog(Context context) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override

            public void onClick(DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {

                    // User clicked "Show", open app settings
                    openAppSettings(context);

                }

            }

        };

        new MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialogStyle)
                .setMessage(ResourceManager.getInstance().getStringForDefaultApp("@string/$androidSettingsBatteryDialogMessage").replace("\\n", "\n"))
                .setPositiveButton(ResourceManager.getInstance().getStringForDefaultApp("@string/$androidSettingsBatteryDialogShow"), listener)
                .setNegativeButton(ResourceManager.getInstance().getStringForDefaultApp("@string/$androidSettingsBatteryDialogCancel"), listener)
                .setCancelable(false) // Prevent dialog from being canceled by tapping outside
                .show();
    }

    /**
     * Opens this app's details page in system settings; exceptions are printed and ignored.
     */
    private static void openAppSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
