package com.obrolio.utils;

import android.os.Build;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.storage2.AppFiles;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.logging.Logger2;
import com.obrolio.receivers.UpdateAppAlarmReceiver;
import com.obrolio.services.AgUserService;
import com.obrolio.services.ReplicationManager;
import com.obrolio.services.SerialNumberManager;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database2.UserRecord;
import com.obrolio.storage.database2.UserStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers that compare installed app versions with the server's list and trigger replication of
 * newer ones.
 */
public class AppUpdater {

    private static final String TAG = AppUpdater.class.getName();

    /**
     * Builds one LoginData per stored user, in the order UserStore returns them; an empty store
     * gives an empty list.
     */
    public static ArrayList<LoginData> getLoginDataList() {
        ArrayList<LoginData> loginDataArrayList = new ArrayList<>();
        List<UserRecord> list = UserStore.getAllUsers();
        for (UserRecord ua : list) {
            loginDataArrayList.add(new LoginData(ua.getUserName(), ua.getAccessToken(), ua.getPassword()));
        }
        return loginDataArrayList;
    }

    public static void updateApp(AgAppAndroid app) {
        //if version file for this app exists (then app is installed)
        //and installed version is lower then current version
        //then deploy app with new version

        if (app.getShamVersion() != null) {
            //if SHAM then do nothing!! no replications!!
            Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Update procedure for " + app.getName() + " is stopped because SHAM version is " + app.getShamVersion());
        } else {
            // Only apps whose directory already exists are considered, so apps not yet on the
            // device are never replicated here.
            if (AppFiles.INSTANCE.getAppFolder(new ObrolioApp(app.getName())).exists()) {
                String app_version = XmlUtils.getStringResource(AppFiles.INSTANCE.getSettingsFolder(new ObrolioApp(app.getName())).child("common.xml"), "app_version");
                // An empty app_version leaves this at 0, which skips the update below; a
                // non-numeric value throws, since this parse is not inside the try.
                double ile_staram_version = 0;
                if (!app_version.equals(""))
                    ile_staram_version = Double.parseDouble(app_version);
                double ile_nova_version = 0;
                // A missing or unparsable server version stays 0 and so never counts as newer.
                try {
                    if (app.getVersion() != null) {
                        ile_nova_version = Double.parseDouble(app.getVersion());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Versions compare part by part, so "1.10" counts as higher than "1.9".
                if (ile_staram_version != 0) {
                    if (ile_nova_version != 0 && compareVersions(app.getVersion(), app_version) > 0) {
                        Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Replicating " + app.getName());
                        StorageManager.getInstance().getConfigurationReplicator().onRemovePending(app.getName());
                    }
                }
            }

        }
    }

    /**
     * Fetches the user's app list with the SSO ticket, stores it on UpdateAppAlarmReceiver and its
     * replication details for the replicators, then runs updateApp for every app; a null user or
     * empty ticket does nothing.
     */
    public static void syncUser(SsoUser ssoUser) {
        if (ssoUser != null) {
            if (!ssoUser.getTicket().equals("")) {  // if ssoUser contains ticket
                String ticket = ssoUser.getTicket();
                AgUserAndroid agUserAndroid = AgUserService.requestAgUser(UrlBuilder.create("api/ag/user?launcherVersion="+ DeviceUtils.getAppVersionCode() +"&deviceSerialNumber=" + SerialNumberManager.getSerialNumber()+"&androidApiVersion="+ Build.VERSION.SDK_INT).build(), ticket);
                UpdateAppAlarmReceiver.agUserAndroid = agUserAndroid;
                // the replicators pull with the details of the user being synced
                ReplicationManager.replicationDetails = agUserAndroid.getReplicationDetails();
                for (AgAppAndroid agAppAndroid : agUserAndroid.getApplications()) {
                    AppUpdater.updateApp(agAppAndroid);
                }
            }
        }
    }

    /**
     * Compares versions part by part, so "1.10" is higher than "1.9"; a version that is not dotted
     * whole numbers compares as a decimal.
     */
    public static int compareVersions(String a, String b) {
        try {
            String[] pa = a.trim().split("\\."), pb = b.trim().split("\\.");
            for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
                long x = i < pa.length ? Long.parseLong(pa[i]) : 0;
                long y = i < pb.length ? Long.parseLong(pb[i]) : 0;
                if (x != y) return x < y ? -1 : 1;
            }
            return 0;
        } catch (NumberFormatException e) {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        }
    }

    /**
     * Returns the first app whose name matches exactly, or null if none matches.
     */
    public static AgAppAndroid findApplication(AgUserAndroid agUserAndroid, String appName) {
        for (AgAppAndroid a : agUserAndroid.getApplications()) {
            if (a.getName().equals(appName)) {
                return a;
            }
        }
        return null;
    }
}
