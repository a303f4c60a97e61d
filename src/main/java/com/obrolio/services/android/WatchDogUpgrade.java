/*
 * A periodic WorkManager job that checks for an over-the-air launcher update. enqueueSelf
 * registers one unique request, named after the class and repeating every 15 minutes. KEEP leaves
 * an existing schedule alone, so repeated calls never reset the period. Each run calls
 * checkNewVersion, which first asks DownloadOtaManager to check and store the repository in use.
 * It then starts DownloadOtaManager.check only when the stored "isGoogleRepo" flag is false and
 * package installs are allowed or unavailable.
 */
package com.obrolio.services.android;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger2;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.update.DownloadOtaManager;

import java.util.concurrent.TimeUnit;

public class WatchDogUpgrade extends Worker {

    private static String TAG = WatchDogUpgrade.class.getCanonicalName();

    public WatchDogUpgrade(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private static PeriodicWorkRequest createWorkRequest() {
        // Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
        return new PeriodicWorkRequest.Builder(WatchDogUpgrade.class, 15, TimeUnit.MINUTES).build();
    }

    public static void enqueueSelf() {
        Logger2.logGroup(Logger2.LogGroup.SERVICE, TAG, "enqueueSelf()");
        WorkManager.getInstance(ObrolioLauncherApplication.getInstance()).enqueueUniquePeriodicWork(WatchDogUpgrade.class.getName(), ExistingPeriodicWorkPolicy.KEEP, createWorkRequest());
    }

    @Override
    public ListenableWorker.Result doWork() {
        Logger2.logGroup(Logger2.LogGroup.SERVICE, TAG, "doWork()");
        checkNewVersion();
        // Success is reported even when checkNewVersion swallowed an exception, so this run is not
        // retried and the next one comes on schedule.
        return ListenableWorker.Result.success();
    }

    /**
     * Public and static, so it can also be called directly outside a scheduled run.
     */
    public static void checkNewVersion(){
        try{
            Logger2.logGroup(Logger2.LogGroup.SERVICE,TAG,"checkIfNewVersionObrolioLauncher()");
            // Runs before the preference is read, so the condition below sees the state after this
            // call.
            DownloadOtaManager.INSTANCE.checkAndStoreOTARepoUsed(ObrolioLauncherApplication.getInstance());
            Logger2.logGroup(Logger2.LogGroup.SERVICE,TAG,"Check 1: " + !AgPreferences.getBoolean("isGoogleRepo", true));
            Logger2.logGroup(Logger2.LogGroup.SERVICE,TAG,"Check 2: " + DownloadOtaManager.INSTANCE.canInstallPackagesLauncherOrNotAvailable(ObrolioLauncherApplication.getInstance().getApplicationContext()));
            // The default of true skips the update check when the flag was never stored:
            // getBoolean returns true, and !true is false.
            if (!AgPreferences.getBoolean("isGoogleRepo", true) &&
                    DownloadOtaManager.INSTANCE.canInstallPackagesLauncherOrNotAvailable(ObrolioLauncherApplication.getInstance().getApplicationContext())) {
                Logger2.logGroup(Logger2.LogGroup.SERVICE, TAG, "DownloadOtaManager start check");
                DownloadOtaManager.INSTANCE.check(ObrolioLauncherApplication.getInstance());
            }
        }catch (Exception e){
            // Any exception is printed and swallowed, so callers never see a failure.
            e.printStackTrace();
        }
    }
}
