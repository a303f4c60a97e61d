/*
 * Moves user and application entries from the default SharedPreferences into the database-backed
 * stores, once per install. migrate scans every preference key that contains "xu". It treats the
 * part before "xu" as a user name and the part after as an application name. It makes sure the
 * user exists in UserStore, building it from the decoded preference value when absent, and then
 * records the matching application through UserApplicationDao. A "usersMigrated" flag written at
 * the end makes later calls do nothing.
 */
package com.obrolio.storage.database2;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.crypto.ApplicationNameCodec;

import java.util.Iterator;
import java.util.Map;

public class LegacyUserMigration {
    public static void migrate() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(StorageManager.getInstance().getContext());
        // The flag is written only after the loop, so a run that leaves early keeps it false and
        // the whole scan repeats on the next call.
        if (!sp.getBoolean("usersMigrated", false)) {
            Map<String, ?> map = sp.getAll();
            Iterator<String> keys = map.keySet().iterator();
            while (keys.hasNext()) {
                String k = keys.next();
                if (k.contains("xu")) {
                    // split takes a regex, but "xu" has no special characters, so it splits
                    // literally: "anaxumail" gives ["ana", "mail"]. A key with more than one "xu"
                    // fails the length check and is skipped. So does a key ending in "xu", because
                    // trailing empty strings are dropped and only one part is left.
                    String[] value = k.split("xu");
                    if (value.length == 2) {
                        UserRecord uz = UserStore.findUserByName(value[0]);
                        AgUserAndroid user = null;
                        AgAppAndroid app = null;

                        //user not stored yet: create it from the preference value
                        if (uz == null) {
                            try {
                                // The preference value goes through the codec and is parsed as
                                // user JSON; UserStore.addUser stores the decoded text, not the
                                // raw preference value.
                                String json = ApplicationNameCodec.INSTANCE.decrypt(map.get(k).toString());
                                user = ObrolioLauncherApplication.mapper.readValue(json, AgUserAndroid.class);
                                UserStore.addUser(user.getUserId(), user.getUserName(), null, null, null, json);
                                // Only the first application whose name equals the key's suffix is
                                // saved, with its isApk flag stored as 1 or 0.
                                for (AgAppAndroid a : user.getApplications()) {
                                    if (value[1].equals(a.getName())) {
                                        app = a;
                                        break;
                                    }
                                }
                                if (app != null) {
                                    UserApplicationDao.INSTANCE.saveApplication(user.getUserId(), value[1], app.isApk() ? 1:0);
                                }
                            } catch (Exception e) {
                                // A failure for this key is printed and the loop moves on to the
                                // next key.
                                e.printStackTrace();
                            }

                        } else {
                            try {
                                // UserStore has already decrypted the stored userJson.
                                user = ObrolioLauncherApplication.mapper.readValue(uz.getUserJson(), AgUserAndroid.class);
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }

                            if (user == null) {
                                // Returning here ends migrate without writing the flag, so the
                                // remaining keys are not processed in this run.
                                return;
                            }

                            for (AgAppAndroid a : user.getApplications()) {
                                if (value[1].equals(a.getName())) {
                                    app = a;
                                    break;
                                }
                            }

                            if (app != null) {
                                // Uses the stored record's user id rather than the id inside the
                                // parsed JSON.
                                UserApplicationDao.INSTANCE.saveApplication(uz.getUserId(), value[1], app.isApk() ? 1:0);
                            }
                        }
                    }
                }
            }
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("usersMigrated", true);
            editor.commit();
        }
    }
}
