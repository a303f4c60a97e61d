/*
 * Reads facts about the device and the installation: the screen's density bucket and scale,
 * dp-to-pixel conversion, core count, readable byte sizes, the app version, the auto-time setting
 * and Wi-Fi state. The density queries all rest on the DensityBucket table, and getDensityBucket
 * depends on its declaration order. The version, time and network queries reach the system through
 * the application instance, so that instance must already exist. The build*Info methods take a
 * Context instead and compose one-line summaries.
 */
package com.obrolio.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.obrolio.ObrolioLauncherApplication;

import java.util.Locale;

/**
 * Facts about the device and this installation: screen density, cores, app version, network and
 * time settings.
 */
public class DeviceUtils {

    /**
     * Android's density buckets, by folder qualifier and scale against mdpi.
     */
    public enum DensityBucket {
        /**
         * Declared from lowest to highest dpi. getDensityBucket scans in this order, so a new
         * bucket must go in at its dpi rank.
         */
        LDPI("ldpi", DisplayMetrics.DENSITY_LOW),
        MDPI("mdpi", DisplayMetrics.DENSITY_MEDIUM),
        HDPI("hdpi", DisplayMetrics.DENSITY_HIGH),
        XHDPI("xhdpi", DisplayMetrics.DENSITY_XHIGH),
        XXHDPI("xxhdpi", DisplayMetrics.DENSITY_XXHIGH),
        XXXHDPI("xxxhdpi", DisplayMetrics.DENSITY_XXXHIGH);

        private final String label;
        private final int dpi;

        DensityBucket(String label, int dpi) {
            this.label = label;
            this.dpi = dpi;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Null for an unknown label.
         */
        public static DensityBucket fromLabel(String label) {
            // Labels are compared exactly, so "HDPI" and null both give null.
            for (DensityBucket bucket : values()) {
                if (bucket.label.equals(label)) {
                    return bucket;
                }
            }
            return null;
        }
    }

    /**
     * The smallest bucket that covers the screen's dpi.
     */
    public static DensityBucket getDensityBucket() {
        int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        // The first bucket at or above the screen's dpi wins, so a value between buckets rounds
        // up. Worked: 320 dpi matches XHDPI exactly; 400 dpi passes XHDPI (320) and lands in
        // XXHDPI (480).
        for (DensityBucket bucket : DensityBucket.values()) {
            if (dpi <= bucket.dpi) {
                return bucket;
            }
        }
        // Reached only when the dpi is above the XXXHDPI value; such screens are reported as the
        // top bucket.
        return DensityBucket.XXXHDPI;
    }

    public static String getDensityName() {
        return getDensityBucket().getLabel();
    }

    /**
     * The scale of the named bucket against mdpi, e.g. 1.5 for "hdpi"; 1 for an unknown name.
     */
    public static float getDensityScale(String densityName) {
        DensityBucket bucket = DensityBucket.fromLabel(densityName);
        // Worked: "xxhdpi" gives 480 / 160 = 3.0.
        return bucket == null ? 1f : bucket.dpi / (float) DisplayMetrics.DENSITY_MEDIUM;
    }

    public static int dpToPx(int dp) {
        // Uses the system display scale. Worked: 10 dp at density 2.75 is 27.5, which rounds to
        // 28.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getNumberOfCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * E.g. 1536 as "1.5 KB".
     */
    public static String formatBytes(long bytes) {
        // Sizes below 1 KB, negatives included, are printed as whole bytes.
        if (bytes < 1024) {
            return bytes + " B";
        }
        // exp is the power of 1024 at or below the size. Worked: 1536 gives log(1536) / log(1024)
        // ≈ 1.06, so exp is 1; 1536 / 1024 = 1.5, labelled 'K'. Long.MAX_VALUE gives exp 6, the
        // letter 'E'. Locale.US keeps the dot as separator.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * Returns null when the package manager does not know the name, after printing the trace.
     * Callers turn that null into 0, null or an empty suffix.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 0 when the package cannot be read.
     */
    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo(ObrolioLauncherApplication.getInstance());
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo(ObrolioLauncherApplication.getInstance());
        return info == null ? null : info.versionName;
    }

    /**
     * True when the device takes its time from the network.
     */
    public static boolean isAutoTimeEnabled() {
        // AUTO_TIME is read from the global settings with a default of 0, so a missing entry
        // counts as off.
        return Settings.Global.getInt(ObrolioLauncherApplication.getInstance().getContentResolver(),
                Settings.Global.AUTO_TIME, 0) == 1;
    }

    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) ObrolioLauncherApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network. Only a connected network
        // of Wi-Fi type counts; a mobile link gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String buildDeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The pixel size comes from the given context's resources, while the density label comes
        // from system resources through getDensityName.
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), cores: " + getNumberOfCores()
                + ", screen: " + metrics.widthPixels + "x" + metrics.heightPixels + " " + getDensityName();
    }

    public static String buildApkInfo(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Without package info only the name is printed; otherwise it reads like "APK: <package>
        // 1.2 (12)".
        return "APK: " + context.getPackageName()
                + (info == null ? "" : " " + info.versionName + " (" + info.versionCode + ")");
    }
}
