/*
 * Static helpers that query the device and the package manager, and that start another app,
 * falling back to its store listing when the app cannot be launched.
 */
package com.obrolio.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.obrolio.ObrolioLauncherApplication;

/**
 * Checks on the device (API level, camera, installed packages) and opening other apps.
 */
public class AppLauncher {

    public static boolean isApiAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean hasCamera() {
        // Uses the application instance, so it works without an activity context.
        return ObrolioLauncherApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Starts the installed app, or else opens its page in the Play Store (in the browser when no
     * store app is installed).
     */
    public static void openApp(Context context, String packageName) {
        // Null when the package is missing or has no launchable activity, which sends control to
        // the store fallback.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
            return;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
