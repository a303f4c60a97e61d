/*
 * Keeps the app in front while the kiosk preference is on. A foreground service polls every 200
 * ms. When this app is the preferred home app and the most recently used package is outside an
 * allow list, it brings KioskActivity, or StartActivity with a pending app key, back to the front.
 * onCreate posts an ongoing notification and makes the service foreground, and onStartCommand sets
 * running and starts the polling thread. onDestroy clears running, so the loop ends after its next
 * sleep and calls stopSelf. The foreground package comes from usage stats on Lollipop and later,
 * and from the running task list before that.
 */
package com.obrolio.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.obrolio.R;
import com.obrolio.activities.KioskActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class KioskService extends Service {

    private static final String TAG = "KioskService";

    private Thread thread = null;
    /**
     * Assigned in onStartCommand; enforceKiosk and launchKiosk use it, so they depend on a start
     * command having run first.
     */
    private Context context = null;
    private boolean running = false;

    public KioskService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, so the foreground notification is set up once per service instance,
        // before any start command.
        showForegroundNotification();
    }

    @Override
    public void onDestroy() {
        Logger2.logGroup(LogGroup.SERVICE, TAG, "Service stopped!");
        // Only clears the flag; the thread sees it after its current sleep of at most 200 ms.
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.logGroup(LogGroup.SERVICE, TAG, "Service started!");

        running = true;
        context = this;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    enforceKiosk();
                    try {
                        // 200 ms gives about five checks per second.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Logger2.logGroup(LogGroup.SERVICE, TAG, "Service interrupted");
                    }
                } while (running);
                stopSelf();
            }
        });
        thread.start();

        return START_NOT_STICKY;
    }

    private void enforceKiosk() {
        // The preference is checked first, so while kiosk mode is off, no package or usage queries
        // are made.
        if (isKioskModeEnabled(context) && isForbiddenAppForeground()) {
            launchKiosk();
        }
    }

    /**
     * A null package, meaning no usage data, counts as allowed. So does any package containing
     * "com.obrolio", for example "com.obrolio.x", and each package named in the list below.
     */
    private boolean isForbiddenAppForeground() {
        String p = getForegroundPackage();
        if (isDefaultHomeApp() && p != null && !p.contains("com.obrolio") && !"com.sec.android.app.camera".equals(p) && !"com.android.camera2".equals(p)
                && !"com.android.incallui".equals(p) && !"com.google.android.gm".equals(p) && !"io.appium.settings".equals(p)
                && !"com.android.permissioncontroller".equals(p) && !"com.google.android.packageinstaller".equals(p)) {
            Logger2.logGroup(LogGroup.SERVICE, TAG, "Foreground package: " + p);
            return true;
        }
        return false;
    }

    private void launchKiosk() {
        try {
            // With no pending app key, KioskActivity is opened; otherwise StartActivity receives
            // the launch action with the key in EXTRA_TEXT.
            if (KioskActivity.getPendingAppKey() == null) {
                Intent kioskIntent = new Intent(context, KioskActivity.class);
                kioskIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Starting from a live activity instance needs no extra flag; starting from the
                // service context needs FLAG_ACTIVITY_NEW_TASK because there is no calling
                // activity task.
                if (KioskActivity.instance != null) {
                    KioskActivity.instance.startActivity(kioskIntent);
                } else {
                    kioskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(kioskIntent);
                }
            } else {
                Intent kioskIntent = new Intent(Intent.ACTION_SEND);
                // Replaces the ACTION_SEND given in the constructor.
                kioskIntent.setAction("com.obrolio.OBROLIO_LAUNCH_ACTION");
                kioskIntent.setClassName(context, StartActivity.class.getName());
                kioskIntent.putExtra(Intent.EXTRA_TEXT, KioskActivity.getPendingAppKey());
                kioskIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (KioskActivity.instance != null) {
                    KioskActivity.instance.startActivity(kioskIntent);
                } else {
                    kioskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(kioskIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isKioskModeEnabled(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        // Defaults to false when the key has never been written.
        return sp.getBoolean("PREF_KEY_KIOSK_MODE", false);
    }

    private String getForegroundPackage() {
        String p = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // The window is 1000*1000 = 1,000,000 ms, about 16.7 minutes before now.
            List<UsageStats> appList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,  time - 1000*1000, time);
            if (appList != null && appList.size() > 0) {
                // Keyed by last time used, so lastKey gives the most recent package; entries with
                // equal timestamps overwrite each other, and the later one in list order wins.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    mySortedMap.put(usageStats.getLastTimeUsed(),
                            usageStats);
                }
                if (!mySortedMap.isEmpty()) {
                    p = mySortedMap.get(
                            mySortedMap.lastKey()).getPackageName();
                }
            }

        } else {
            ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            // Before Lollipop, the top activity of the single most recent running task is used.
            ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
            p = foregroundTaskInfo.topActivity.getPackageName();
        }
        return p;
    }

    /**
     * Asks PackageManager for preferred activities matching the MAIN/HOME filter and returns true
     * if any belongs to this package. If no preferred home is set, the list is empty, this returns
     * false, and the kiosk never relaunches.
     */
    private boolean isDefaultHomeApp() {

        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        final String myPackageName = getPackageName();
        List<ComponentName> activities = new ArrayList<ComponentName>();
        final PackageManager packageManager = getPackageManager();

        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (myPackageName.equals(activity.getPackageName())) {
                return true;
            }
        }

        return false;
    }

    private void showForegroundNotification() {
        try {
            Intent notificationIntent = new Intent(this, StartActivity.class);
            // Tapping the notification starts StartActivity in a fresh task, clearing whatever
            // task it had.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 1; FLAG_IMMUTABLE means the intent cannot be changed by whoever fires
            // it.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            // Title and text are empty, so the ongoing notification shows only the small icon.
            Notification notification = new androidx.core.app.NotificationCompat.Builder(this, "ObrolioServiceChannel")
                    .setContentTitle((CharSequence) "")
                    .setContentText("")
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher_notificationbar_turquoise_turquoise)
                    .setOngoing(true)
                    .build();
            // The same id 1 is used for startForeground and notify, so both refer to one
            // notification.
            startForeground(1, notification);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(1, notification);
        } catch (Exception e) {
            // A failure is only printed; the service keeps running, just without foreground
            // status.
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
