/*
 * Sends BOOT_COMPLETED with no activity running and checks what the receiver does with it. The
 * test first stores the "depot" configuration set as a system-database document with its zipped
 * files as an attachment, and names it the boot app in preferences. After one boot the app's
 * layout must be unpacked on disk, an hourly repeating alarm must target UpdateAppAlarmReceiver,
 * and one unique WatchDogUpgrade work must be enqueued. A second boot naming an unknown app must
 * deploy nothing and not throw.
 */
package com.obrolio.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.work.WorkManager;

import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.services.android.WatchDogUpgrade;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage2.AppFiles;
import com.obrolio.utils.AgPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

/**
 * BOOT_COMPLETED delivered to the manifest's CommandReciever, with no screen open.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /**
     * idle() runs the main looper until nothing is due, so the receiver's main-thread work has
     * finished before asserting.
     */
    private static void boot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootDeploysTheBootAppSchedulesTheHourlyUpdateAndEnqueuesTheUpgradeCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the boot app's configuration set as the server replicated it into the system database
        File zip = new File(app.getCacheDir(), "depot.zip");
        // The zip is built from the test resources at run time, so the attachment always matches
        // the files under /stock/depot.
        ZipUtil.pack(new File(BootTest.class.getResource("/stock/depot").toURI()), zip);
        Document document = StorageManager.getInstance().getDatabaseManager().getDatabase("system").createDocument();
        document.putProperties(ObrolioLauncherApplication.config.readValue(BootTest.class.getResource("/stock/depot-configset.json"), Map.class));
        // The attachment is saved as a new revision after the properties, so one document holds
        // both.
        UnsavedRevision revision = document.createRevision();
        revision.setAttachment("depot.zip", "application/zip", new FileInputStream(zip));
        revision.save();
        AgPreferences.putString("PREF_KEY_BOOT_APP", "depot");
        // The external storage state is set to mounted before the first boot.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        boot();

        assertTrue(new File(AppFiles.INSTANCE.getAppFolder(new ObrolioApp("depot")), "layout/depot.xml").exists());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // 3600000 ms is one hour.
        assertEquals(3600000L, alarm.getIntervalMs());
        assertEquals(UpdateAppAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Exactly one work item under WatchDogUpgrade's class name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(WatchDogUpgrade.class.getName()).get().size());

        // a boot app the system database doesn't know: nothing is deployed, the receiver ends normally
        AgPreferences.putString("PREF_KEY_BOOT_APP", "nowhere");
        boot();
        // The "nowhere" app folder must not be created.
        assertFalse(AppFiles.INSTANCE.getAppFolder(new ObrolioApp("nowhere")).exists());
    }
}
