/*
 * Fetches app configuration-set zip archives, either from the "system" configuration service or
 * from the APK assets, copies them into the config sets folder and installs them by extracting
 * into the app's folder. deployById and deployFromAssets both hand a local zip to
 * deployZipIfNeeded. Unless versions are ignored, that method compares the app_version in the
 * zip's settings/common.xml with the installed settings common.xml and stops unless the zip is
 * strictly newer. deployLocalZip then takes one of two paths. For the app in use, it only fetches
 * the user from the server and offers an update dialog. For any other app, it renames the old app
 * folder aside for background deletion, extracts the zip, loads it through ConfigSetLoader and
 * deletes the zip in the background. All methods are static, and the only shared state is the
 * files on disk.
 */
package com.obrolio.storage;

import android.content.res.AssetManager;
import android.os.Build;

import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage2.AppFiles;
import com.obrolio.files.StorageFile;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.resources.ResourceManager;
import com.obrolio.services.AgUserService;
import com.obrolio.services.SerialNumberManager;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.utils.AppUpdater;
import com.obrolio.utils.DeviceUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.NumberUtils2;
import com.obrolio.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ConfigSetDeployer {

    private static final String LOG_TAG = "com.obrolio.storage.ConfigSetDeployer";

    /**
     * prepareConfigSet returns null when the archive is not in the database or could not be
     * written, and in that case nothing is deployed. The casts rely on its array layout: index 0
     * is the written File and index 1 is the app id with ".zip" removed.
     */
    public static void deployById(String appId, boolean currentApp, boolean ignoreAppVersions) {
        Object[] objects = prepareConfigSet(appId);
        if(objects!=null && objects.length > 0 )
            deployZipIfNeeded((File) objects[0], (String) objects[1], currentApp, ignoreAppVersions);
    }

    /**
     * Copies app + ".zip" from the APK assets to "FromAssets_" + app + ".zip" and always deploys
     * it as not the current app. If the asset cannot be opened or copied, copyAssetZip returns
     * null and deployZipIfNeeded only logs.
     */
    public static void deployFromAssets(String app, boolean ignoreVersions) {
        File fromAssets = copyAssetZip(app);
        deployZipIfNeeded(fromAssets, app, false, ignoreVersions);
    }


    /**
     * localZipName is used as the app id to locate the installed settings common.xml, so it must
     * be the bare id and not the file name. With ignoreAppVersions true, the zip is deployed even
     * when it is older than or equal to the installed one.
     */
    public static void deployZipIfNeeded(File localZip, String localZipName, boolean currentApp, boolean ignoreAppVersions){
        if(localZip == null) {
            Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"Local zip not found.");
            return;
        }
        if(!ignoreAppVersions) {
            boolean newer = ConfigSetDeployer.isZipNewer(localZip, localZipName);
            if(!newer)
                return;
        }
        deployLocalZip(localZip,currentApp);
    }

    /*
     * Get config set from the system database, create in config sets folder
     */
    private static Object[] prepareConfigSet(String id) {
        // The archive is looked up in the configuration service of the "system" app, not in that
        // of the requested app.
        NamedInputStream namedFileStream = StorageManager.getInstance().getConfigurationService("system").getConfigurationSetArchiveById(id);

        if(namedFileStream == null) {
            Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"Cannot find obrolio app in db with id: " + id);
            return null;
        }

        // The file name comes from the stream's name, so a zip of the same name already in the
        // config sets folder is overwritten.
        File newZipSet = AppFiles.INSTANCE.getConfigSetsFolder().createFile(namedFileStream.getName());
        // The returned File is not used; the exists() check below decides whether the write counts
        // as done.
        writeStreamToFile(newZipSet.getAbsolutePath(), namedFileStream);

        if(!newZipSet.exists())
        {
            Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"Configuration set local failed to create at config sets folder: " + namedFileStream.getName());
            return null;
        }

        Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"Configuration set local created for: " + namedFileStream.getName());
        // For example, a stream named "crm.zip" yields the app id "crm", which deployZipIfNeeded
        // uses to find the installed version.
        String appId = namedFileStream.getName().replace(".zip", "");

        //Object[] return is new zip file, name obrolio app
        return new Object[]{newZipSet, appId};
    }

    private static File copyAssetZip(String app)
    {

        AssetManager am =  ObrolioLauncherApplication.getInstance().getApplicationContext().getAssets();
        InputStream is = null;
        File localZipSet = null;
        try {
            is = am.open(app + ".zip");
            if (is == null) return null;

            //"FromAssets_" prefix marks configuration sets copied from assets
            String newName = "FromAssets_" + app + ".zip";
            localZipSet = AppFiles.INSTANCE.getConfigSetsFolder().createFile(newName);
            // writeStreamToFile returns null on an IOException, so localZipSet becomes null and
            // deployZipIfNeeded logs "Local zip not found." On success, the asset stream has
            // already been closed by writeStreamToFile.
            localZipSet = writeStreamToFile(localZipSet.getAbsolutePath(), is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return localZipSet;
    }

    /**
     * Returns null when common.xml is absent, meaning "not installed", and "0" when app_version is
     * not numeric, so any numeric zip version counts as newer.
     */
    private static String getInstalledVersion(String app)
    {
        long ms = System.currentTimeMillis();

        // The installed version is read from common.xml in the app's settings folder, which is
        // where an extracted zip's settings/common.xml entry ends up.
        File installedConfigSetXml = AppFiles.INSTANCE.getSettingsFolder(new ObrolioApp(app)).child("common.xml");
        if(!installedConfigSetXml.exists()){
            Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"App is not installed: " + app);
            return null;
        }

        String version = XmlUtils.getStringResource(installedConfigSetXml, "app_version");
        boolean isNumber = NumberUtils2.isNumber(version);
        String installedVersionNumber = "0";

        if(isNumber) {
            // Elapsed time is logged in seconds, only on the numeric path; for example, 250 ms
            // logs 0.25.
            Logger2.logGroup(LogGroup.SPEED,LOG_TAG,"Getting installed app version: " +(System.currentTimeMillis() - ms)/1000.0);
            installedVersionNumber = version;
        }

        return installedVersionNumber;
    }

    /**
     * Returns "0" when the entry is missing, the version is not numeric or the zip cannot be read,
     * so such a zip never counts as newer than an installed app.
     */
    private static String getZipVersion(File zipToForInstall){
        long ms = System.currentTimeMillis();
        ZipFile zf = null;
        try {
            zf = new ZipFile(zipToForInstall);
            // The entry path is fixed relative to the zip root, so a zip packed inside an extra
            // top-level folder yields "0".
            ZipEntry entry = zf.getEntry("settings/common.xml");
            if(entry != null) {
                InputStream is = zf.getInputStream(entry);
                String version = XmlUtils.getStringResourceFromStream(is, "app_version");
                boolean isNumber = NumberUtils2.isNumber(version);

                if (isNumber) {
                    Logger2.logGroup(LogGroup.SPEED,LOG_TAG,"Get local zip app version: " +((System.currentTimeMillis() - ms)/1000.0));
                    return version;
                }
                Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"Local zip version is not number: " + version);
            }
            // Reached both when the entry is missing and after the non-numeric case above, since
            // both fall through to return "0".
            Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"Local zip was not found: " + zipToForInstall.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * True when nothing is installed; otherwise a strict comparison part by part, e.g. zip 2.1 vs
     * installed 2.1 gives false, 2.10 vs 2.9 gives true.
     */
    public static boolean isZipNewer(File zipToForInstall , String zipName){
        String currentVersionNumber = getInstalledVersion(zipName);
        // A null result means there is no installed common.xml, so a first install always
        // proceeds, even if the zip's own version cannot be read.
        if(currentVersionNumber == null)
            return true;

        String localVersionNumber = getZipVersion(zipToForInstall);

        Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"Checking app update : " + zipName + ",  local app zip version: " + localVersionNumber + " vs installed app version: " + currentVersionNumber);
        return AppUpdater.compareVersions(localVersionNumber, currentVersionNumber) > 0;

    }

    private static void deployLocalZip(final File localZipSet, boolean currentApp) {

        long deploymentStartTime = System.currentTimeMillis();
        // Strips both the asset prefix and the extension, so asset copies and database copies map
        // to the same app id; for example, "FromAssets_crm.zip" gives "crm".
        final String zipId = localZipSet.getName().replace("FromAssets_", "").replace(".zip", "");
        Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"Starting deployment:" + zipId);

        // For the running app nothing is extracted and the zip stays in the config sets folder;
        // the user is only offered an update through syncAppFromServer.
        if(currentApp) {
            syncAppFromServer(zipId);
            Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"Skipping deployment of config set: " + zipId + " , app is currently used.");
            return;
        }

        StorageFile installedConfigSet = AppFiles.INSTANCE.getAppFolder(new ObrolioApp(zipId));

        if(installedConfigSet.exists()) {
            Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"Deleting existing deployed config set:" + zipId);
            // The old folder is first renamed to "forDelete_" + zipId under the base folder, so
            // the app folder path is free for extraction at once while the slower recursive delete
            // runs on its own thread.
            final File forDelete = AppFiles.INSTANCE.getBaseFolder().child("forDelete_" + zipId);
            installedConfigSet.renameTo(forDelete);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long ms = System.currentTimeMillis();
                    try {
                        FileUtils.deleteDirectory(forDelete);
                        Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"Deleting existing deployed configuration set complete: "+zipId);
                        Logger2.logGroup(LogGroup.SPEED,LOG_TAG,"Deleting existing deployed configuration set complete: " +((System.currentTimeMillis() - ms)/1000.0));
                    } catch (IOException e) {
                        //TODO inform user can't delete old version, something is wrong
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"Deploying config set: " + zipId);
        //Now extract local zip with configuration set to folder
        if (!unzipTo(localZipSet, AppFiles.INSTANCE.getAppFolder(new ObrolioApp(zipId)))) {
            Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"Configuration set extraction failed: " + zipId);
            // A partially extracted folder is removed and ConfigSetLoader.load is skipped. The zip
            // is kept, because the delete thread below is only reached on success.
            FileUtils.deleteQuietly(AppFiles.INSTANCE.getAppFolder(new ObrolioApp(zipId)));
            return;
        }
        // Loading runs only after a complete extraction, on the calling thread.
        ConfigSetLoader.load(zipId);
        // getZipVersion reopens the zip to log its version, so this must run before the thread
        // below deletes the zip.
        Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"Configuration set deployed:" + zipId+ " ver.: " + ConfigSetDeployer.getZipVersion(localZipSet));
        Logger2.logGroup(LogGroup.SPEED,LOG_TAG,"Configuration set deployed: " +((System.currentTimeMillis() - deploymentStartTime)/1000.0));
        new Thread(new Runnable() {
            @Override
            public void run() {
                long ms = System.currentTimeMillis();
                localZipSet.delete();
                Logger2.logGroup(LogGroup.DATABASE,LOG_TAG,"Deleting local zip config set complete: "+zipId);
                Logger2.logGroup(LogGroup.SPEED,LOG_TAG,"Deleting local zip config set complete: " +((System.currentTimeMillis() - ms)/1000.0));
            }
        }).start();
    }

    /**
     * Checks only for appName + ".zip". A copy taken from assets is named with the "FromAssets_"
     * prefix and is not found by this check.
     */
    public static Boolean hasLocalZip(String appName){
        File fromAssets = AppFiles.INSTANCE.getConfigSetsFolder().child(appName + ".zip");
        return fromAssets.exists();
    }

    /**
     * Copies the stream in 1024-byte chunks into the file, replacing any existing content. It
     * closes both streams on success and returns the file, or returns null after printing an
     * IOException.
     */
    private static File writeStreamToFile(String filePath, InputStream inputStream)
    {
        File destFile = null;

        OutputStream out = null;
        try {
            destFile = new File(filePath);
            // Parent folders are only created when the file does not exist yet; an existing file
            // already has them.
            if(!destFile.exists()) {
                destFile.getParentFile().mkdirs();
            }

            out = new FileOutputStream(destFile);

            byte b[] = new byte[1024];
            int num = -1;

            while((num = inputStream.read(b)) != -1){
                out.write(b, 0, num);
            }
            inputStream.close();

            out.flush();
            out.close();
            return destFile;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes both the downloaded zip named configSetId + ".zip" and the installed app folder. A
     * failure to delete the folder is only printed, and the zip deletion never throws.
     */
    public static void deleteConfigSet(String configSetId) {
        File localZipSet = AppFiles.INSTANCE.getConfigSetsFolder().child(configSetId + ".zip");
        File installedConfigSet = AppFiles.INSTANCE.getAppFolder(new ObrolioApp(configSetId));
        try {
            if(localZipSet.exists()) {
                FileUtils.deleteQuietly(localZipSet);
            }
            if(installedConfigSet.exists()) {
                FileUtils.deleteDirectory(installedConfigSet);
            }
        } catch (IOException e) {
            //no operation if deletion is not successfull
            e.printStackTrace();
        }
    }

    /**
     * Any failure, including an entry whose path would resolve outside targetDirectory, stops
     * extraction, shows an error dialog and returns false; entries already written are left behind.
     */
    public static boolean unzipTo(File zipFile,File targetDirectory) {
        try {
            ZipFile zip = new ZipFile(zipFile);

            Enumeration<? extends ZipEntry> entries = zip.entries();
            while( entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                File file = new File(targetDirectory, entry.getName());
                String targetPath = targetDirectory.getCanonicalPath();
                // Appending the separator keeps a sibling such as /a/app2 from passing as inside
                // /a/app. For example, with target /a/app, the entry "../b" resolves to /a/b,
                // fails both tests and throws.
                if (!file.getCanonicalPath().equals(targetPath) && !file.getCanonicalPath().startsWith(targetPath + File.separator)) {
                    throw  new SecurityException();
                }
                // Parent folders are created for file entries too, because a zip may list files
                // without separate directory entries.
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else
                {
                    file.getParentFile().mkdirs();
                    // Each entry stream is closed by try-with-resources before the next entry is
                    // read.
                    try (InputStream is = zip.getInputStream(entry)) {
                        copyStream(is, file);
                    }
                }
            }
            // A failure when closing the zip, after all entries are written, still shows the error
            // dialog but is reported as success.
            try {
                zip.close();
            }
            catch (Exception e) {
                e.printStackTrace();
                DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxConfigurationSetHandlerError") + e.getMessage());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
			DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxConfigurationSetHandlerError") + e.getMessage());
            return false;
        }
    }

    /**
     * Overwrites the file with the stream's bytes; the loop ends when read returns -1.
     */
    private static void copyStream(InputStream is, File file) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) >= 0) {
                os.write(buffer, 0, length);
            }
        }
    }

    /**
     * Requires the current activity to be a LayoutActivity, since both the login ticket and the
     * fallback user come from it. The ticket and URL are built on the calling thread. The request
     * runs on the io scheduler and the dialog is shown on the main thread.
     */
    public static void syncAppFromServer(final String appName) {
        final LayoutActivity layoutActivity = ((LayoutActivity)StorageManager.getInstance().getCurrentActivity());
        final String ticket = layoutActivity.getLoginSession().getTicket();
        // The query reports the launcher version code, the device serial number and the Android
        // SDK level.
        String apiUrl = "api/ag/user?launcherVersion="+DeviceUtils.getAppVersionCode()+"&deviceSerialNumber="+ SerialNumberManager.getSerialNumber()+"&androidApiVersion="+ Build.VERSION.SDK_INT;
        String url = UrlBuilder.create(apiUrl).build();

        Single.fromCallable(() -> fetchUser(url,ticket)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<AgUserAndroid>() {
            @Override
            public void onSuccess(AgUserAndroid agUserAndroid) {
                showUserApp(agUserAndroid,true);
            }

            @Override
            public void onError(Throwable throwable) {
                // On failure, the user cached by whichever activity is current at that moment is
                // used instead, and the version is left blank.
                showUserApp(((LayoutActivity)StorageManager.getInstance().getCurrentActivity()).getCurrentUser(),false);
            }

            @Override
            public void onSubscribe(Disposable disposable) {}

            private void showUserApp(AgUserAndroid agUserAndroid, boolean showVersion) {
                // If the user has no app named appName, only an exception-group log is written and
                // no dialog appears.
                AgAppAndroid app = AppUpdater.findApplication(agUserAndroid, appName);
                if(app == null){
                    Logger2.logGroup(Logger2.LogGroup.EXCEPTION, LOG_TAG,"Cannot find obrolio app in obrolio user object: " + appName);
                    return;
                }

                // The version text is only shown when it comes from the freshly fetched user.
                DialogHelper.showUpdateDialog(appName,app.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleCode()), showVersion ? app.getVersion() : "");
            }
        })
        ;
    }

    private static AgUserAndroid fetchUser(String url, String ticket)
    {
        return AgUserService.requestAgUser(url, ticket);
    }


}
