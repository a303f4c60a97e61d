/*
 * Keeps users in the users table, with every column except userId passed through
 * ApplicationNameCodec.encrypt on write and decrypted on read. Keeps per-language application
 * display names as plain text. Lookups by name, NFC value or password first call a scan helper
 * that reads every row, decrypts it in readUser and compares in Java; only when that finds nothing
 * do they query SQL for the encrypted argument. All access goes through the shared ObrolioDatabase
 * instance, which the catch blocks discard. saveAgUser and syncApplicationNames turn a server
 * AgUserAndroid into a user row and into name rows.
 */
package com.obrolio.storage.database2;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger2;
import com.obrolio.utils.crypto.ApplicationNameCodec;

import java.util.ArrayList;
import java.util.Map;

/**
 * Static access to the users and applicationNames tables. Every method catches its own exceptions,
 * calls ObrolioDatabase.destroyInstance() so the next call gets a fresh instance, and returns -1,
 * false, null or an empty list instead of throwing.
 */
public class UserStore {
    /**
     * Returns the new rowid from SQLiteDatabase.insert. It returns -1 when the insert fails, when
     * userId is the "-1" placeholder, or when anything throws; a null userName throws on
     * toLowerCase and so also gives -1. The name is lowercased before encryption so that lookups
     * which lowercase can match it. Empty password or nfc values are left out, as are sso and ag
     * values of "" or the text "null", so those columns stay NULL.
     */
    public static long addUser(String userId, String userName, String password, String nfc, String ssoUser, String agUser) {
        try {
            if ((userId != null && userId.equals("-1"))) {
                return -1;
            }

            ContentValues user = new ContentValues();
            user.put("userId", userId);
            user.put("userName", ApplicationNameCodec.INSTANCE.encrypt(userName.toLowerCase()));
            if (password != null && !password.equals("")) {
                user.put("p", ApplicationNameCodec.INSTANCE.encrypt(password));
            }
            if (nfc != null && !nfc.equals("")) {
                user.put("n", ApplicationNameCodec.INSTANCE.encrypt(nfc));
            }
            if (ssoUser != null && !ssoUser.equals("") && !ssoUser.equals("null")) {
                try {
                    // An encryption failure here drops only this column; the row is still inserted
                    // without it.
                    user.put("ssoUser", ApplicationNameCodec.INSTANCE.encrypt(ssoUser));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (agUser != null && !agUser.equals("") && !agUser.equals("null")) {
                try {
                    user.put("agUser", ApplicationNameCodec.INSTANCE.encrypt(agUser));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // This is logged before the insert runs, so it appears even when the insert then
            // fails.
            Logger2.logGroup(Logger2.LogGroup.DATABASE, LOG_TAG, "User added : " + userName);
            return ObrolioDatabase.getInstance().getDatabase().insert("users", null, user);
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
            return -1;
        }
    }

    /**
     * Only non-empty arguments go into the ContentValues, so a null or empty argument leaves that
     * column unchanged. If nothing is set, SQLiteDatabase.update rejects the empty values and the
     * method returns -1. Otherwise it returns how many rows had a matching userId, 0 when none
     * did.
     */
    public static int updateUser(String userId, String userName, String password, String nfc, String ssoUser, String agUser) {
        try {
            if ((userId != null && userId.equals("-1"))) {
                return -1;
            }

            ContentValues user = new ContentValues();
            if (userName != null && !userName.equals("")) {
                user.put("userName", ApplicationNameCodec.INSTANCE.encrypt(userName.toLowerCase()));
            }
            if (password != null && !password.equals("")) {
                user.put("p", ApplicationNameCodec.INSTANCE.encrypt(password));
            }
            if (nfc != null && !nfc.equals("")) {
                user.put("n", ApplicationNameCodec.INSTANCE.encrypt(nfc));
            }
            if (ssoUser != null && !ssoUser.equals("") && !ssoUser.equals("null")) {
                try {
                    user.put("ssoUser", ApplicationNameCodec.INSTANCE.encrypt(ssoUser));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (agUser != null && !agUser.equals("") && !agUser.equals("null")) {
                try {
                    user.put("agUser", ApplicationNameCodec.INSTANCE.encrypt(agUser));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Logger2.logGroup(Logger2.LogGroup.DATABASE, LOG_TAG, "User updated : " + userName);
            return ObrolioDatabase.getInstance().getDatabase().update("users", user, "userId=?", new String[]{userId});
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
            return -1;
        }
    }

    /**
     * Stores the user the server sent as JSON on its row, adding the row when the user is not
     * stored yet.
     */
    public static void saveAgUser(AgUserAndroid agUser) {
        // The JSON goes into the agUser column, encrypted. Because updateUser skips null
        // arguments, an existing row keeps its p, n and ssoUser values. Errors are only printed
        // here, and the add or update result is ignored.
        try {
            String json = ObrolioLauncherApplication.objectMapper.writeValueAsString(agUser);
            if (findUserById(agUser.getUserId()) != null) {
                updateUser(agUser.getUserId(), agUser.getUserName(), null, null, null, json);
            } else {
                addUser(agUser.getUserId(), agUser.getUserName(), null, null, null, json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First looks the row up by decrypted name and deletes it by its userId. If the scan finds
     * nothing, it deletes by the encrypted, lowercased name instead. execSQL reports no row count,
     * so true means the statement ran, not that a row was removed.
     */
    public static boolean deleteUserByName(String userName) {
        try {
            UserRecord user = scanUserByName(userName);
            if (user != null) {
                ObrolioDatabase.getInstance().getDatabase().execSQL("DELETE FROM users WHERE userId=?", new Object[]{String.valueOf(user.getUserId())});
            } else {
                ObrolioDatabase.getInstance().getDatabase().execSQL("DELETE FROM users WHERE userName=?", new Object[]{ApplicationNameCodec.INSTANCE.encrypt(userName.toLowerCase())});
            }
            Logger2.logGroup(Logger2.LogGroup.DATABASE, LOG_TAG, "User deleted by userName: " + userName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
            return false;
        }
    }

    /**
     * Follows the same two steps as deleteUserByName. It matches nfc against the decrypted n
     * column first, then falls back to deleting by the encrypted value.
     */
    public static boolean deleteUserByNfc(String nfc) {
        try {
            UserRecord user = scanUserByNfc(nfc);
            if (user != null) {
                ObrolioDatabase.getInstance().getDatabase().execSQL("DELETE FROM users WHERE userId=?", new Object[]{String.valueOf(user.getUserId())});
            } else {
                ObrolioDatabase.getInstance().getDatabase().execSQL("DELETE FROM users WHERE n=?", new Object[]{ApplicationNameCodec.INSTANCE.encrypt(nfc)});
            }
            Logger2.logGroup(Logger2.LogGroup.DATABASE, LOG_TAG, "User deleted by NFC");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
            return false;
        }
    }

    /**
     * Does a single SQL lookup on the plain userId column with no scan, returning null when no row
     * matches or the query fails. String.valueOf turns a null id into the text "null".
     */
    public static UserRecord findUserById(String userId) {
        UserRecord user = null;
        Cursor cur;
        try {
            cur = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM users WHERE userId=?", new String[]{String.valueOf(userId)});

            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    user = readUser(cur);
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return user;
    }

    public static UserRecord findUserByNfc(String nfc) {
        UserRecord user = null;
        Cursor cur;
        try {
            user = scanUserByNfc(nfc);
            if (user != null) {
                return user;
            }

            // Only this fallback query excludes the '-1' placeholder id; a row found by the scan
            // above is returned whatever its id.
            cur = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM users WHERE n=? AND userId<>'-1'", new String[]{ApplicationNameCodec.INSTANCE.encrypt(nfc)});

            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    user = readUser(cur);
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return user;
    }

    /**
     * The scan compares the stored, lowercased name with userName exactly as passed. A mixed-case
     * argument is therefore left to the fallback query, which lowercases it before encrypting.
     */
    public static UserRecord findUserByName(String userName) {
        UserRecord user = null;
        Cursor cur;
        try {
            user = scanUserByName(userName);

            if (user != null) {
                return user;
            }
            cur = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM users WHERE userName=?", new String[]{ApplicationNameCodec.INSTANCE.encrypt(userName.toLowerCase())});

            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    user = readUser(cur);
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return user;
    }

    /**
     * The password is compared with the p column, which readUser exposes as accessToken. The scan
     * checks name and token in Java; the fallback matches both encrypted values in SQL.
     */
    public static UserRecord findUserByNameAndPassword(String userName, String password) {
        UserRecord user = null;

        try {
            user = scanUserByNameAndPassword(userName, password);
            if (user != null) {
                return user;
            }
            Cursor cur;
            cur = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM users WHERE userName=? AND p=?", new String[]{ApplicationNameCodec.INSTANCE.encrypt(userName.toLowerCase()), ApplicationNameCodec.INSTANCE.encrypt(password)});

            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    user = readUser(cur);
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return user;
    }

    /**
     * moveToFirst followed by do-while includes the first row, and the getCount check keeps an
     * empty table from reading any row. On error the list holds whatever rows were read before the
     * failure.
     */
    public static ArrayList<UserRecord> getAllUsers() {
        ArrayList<UserRecord> myList = new ArrayList<UserRecord>();
        Cursor cur;
        try {
            cur = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM users", null);

            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    do {
                        myList.add(readUser(cur));
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return myList;
    }

    /**
     * Pairs the name with the n column, which readUser maps to password. The scan uses that
     * decrypted field, while the fallback compares encrypted values.
     */
    public static UserRecord findUserByNameAndNfc(String userName, String nfc) {
        UserRecord user = null;
        Cursor cur;
        try {
            user = scanUserByNameAndNfc(userName, nfc);
            if (user != null) {
                return user;
            }

            cur = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM users WHERE userName=? AND n=?", new String[]{ApplicationNameCodec.INSTANCE.encrypt(userName.toLowerCase()), ApplicationNameCodec.INSTANCE.encrypt(nfc)});

            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    user = readUser(cur);
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return user;
    }

    /**
     * Decrypts each column onto UserRecord under a different name: p becomes accessToken, n
     * becomes password, agUser becomes userJson and ssoUser becomes displayName. A NULL column
     * leaves its field unset, and userId is read as a string without decryption. The cursor must
     * already be positioned on a row.
     */
    private static UserRecord readUser(Cursor cur) {
        UserRecord temp = new UserRecord();
        temp.setUserId(cur.getString(cur.getColumnIndex("userId")));
        String dbValue = "";
        dbValue = cur.getString(cur.getColumnIndex("userName"));
        if (dbValue != null) {
            temp.setUserName(ApplicationNameCodec.INSTANCE.decrypt(dbValue));
        }
        dbValue = cur.getString(cur.getColumnIndex("p"));
        if (dbValue != null) {
            temp.setAccessToken(ApplicationNameCodec.INSTANCE.decrypt(dbValue));
        }
        dbValue = cur.getString(cur.getColumnIndex("n"));
        if (dbValue != null) {
            temp.setPassword(ApplicationNameCodec.INSTANCE.decrypt(dbValue));
        }
        dbValue = cur.getString(cur.getColumnIndex("agUser"));
        if (dbValue != null) {
            temp.setUserJson(ApplicationNameCodec.INSTANCE.decrypt(dbValue));
        }
        dbValue = cur.getString(cur.getColumnIndex("ssoUser"));
        if (dbValue != null) {
            temp.setDisplayName(ApplicationNameCodec.INSTANCE.decrypt(dbValue));
        }
        return temp;
    }

    /**
     * Unlike the user columns, appId, languageCode and value are stored unencrypted. The table has
     * no unique key, so syncApplicationNames checks applicationNameExists before calling this to
     * avoid a second row for the same pair.
     */
    public static long addApplicationName(String appId, String languageCode, String value) {
        try {
            ContentValues user = new ContentValues();
            user.put("appId", appId);
            user.put("languageCode", languageCode);
            user.put("value", value);
            return ObrolioDatabase.getInstance().getDatabase().insert("applicationNames", null, user);
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
            return -1;
        }
    }

    /**
     * Returns how many rows were updated for the appId and language pair: 0 when none exist, -1 on
     * error.
     */
    public static int updateApplicationName(String appId, String languageCode, String value) {
        try {
            ContentValues user = new ContentValues();
            user.put("value", value);
            return ObrolioDatabase.getInstance().getDatabase().update("applicationNames", user, "appId=? AND languageCode=?", new String[]{appId, languageCode});
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
            return -1;
        }
    }

    /**
     * For each application with a display-name map, each language key gets one existence query
     * followed by an insert or an update, so that pair keeps one row. Nothing here catches
     * exceptions: a null application list throws to the caller, while failures inside the helpers
     * are absorbed by them.
     */
    public static void syncApplicationNames(AgUserAndroid user) {
        for (AgAppAndroid app : user.getApplications()) {
            if (app.getDisplayNameI18n() != null && app.getDisplayNameI18n() instanceof Map<?, ?>) {
                for (String lang : app.getDisplayNameI18n().keySet())
                    if (!applicationNameExists(app.getName(), lang)) {
                        addApplicationName(app.getName(), lang, app.getDisplayNameI18n().get(lang));
                    } else {
                        updateApplicationName(app.getName(), lang, app.getDisplayNameI18n().get(lang));
                    }
            }
        }
    }

    /**
     * Returns true when at least one row matches, and false on no match or on error. A database
     * failure therefore looks like a missing name, and sync then attempts an insert.
     */
    public static boolean applicationNameExists(String appId, String languageCode) {
        boolean ret = false;
        Cursor cur;
        try {
            cur = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT appId FROM applicationNames WHERE appId=? AND languageCode=?", new String[]{String.valueOf(appId), String.valueOf(languageCode)});

            if (cur != null) {
                if (cur.getCount() > 0) {
                    ret = true;
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return ret;
    }

    /**
     * Returns the value of the first matching row, or null when none matches or the query fails.
     */
    public static String getApplicationName(String appId, String languageCode) {
        String ret = null;
        Cursor cur;
        try {
            cur = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM applicationNames WHERE appId=? AND languageCode=?", new String[]{String.valueOf(appId), String.valueOf(languageCode)});

            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    ret = cur.getString(cur.getColumnIndex("value"));
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return ret;
    }

    /**
     * Removes the rows holding the "-1" placeholder id, which addUser and updateUser refuse to
     * write. In SQLite, '==' means the same as '='.
     */
    public static void deleteInvalidUsers() {
        try {
            ObrolioDatabase.getInstance().getDatabase().execSQL("DELETE FROM users WHERE userId=='-1'");
            Logger2.logGroup(Logger2.LogGroup.DATABASE, LOG_TAG, "User deleted by Id: -1");
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
    }

    /**
     * A fresh cursor sits before the first row, so moveToNext in the while loop starts at the
     * first row. readUser fully decrypts every row visited, so the cost grows with table size. The
     * cursor is closed on a match or after the loop, and null covers no match, an empty table and
     * an error.
     */
    private static UserRecord scanUserByName(String userName) {
        Cursor cur;
        try {
            cur = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM users", null);

            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    UserRecord user = readUser(cur);
                    if (user.getUserName() != null && user.getUserName().equals(userName)) {
                        cur.close();
                        return user;
                    }
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return null;
    }

    /**
     * Compares nfc with the decrypted n column, which readUser exposes as password.
     */
    private static UserRecord scanUserByNfc(String nfc) {
        Cursor cur;
        try {
            cur = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM users", null);

            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    UserRecord user = readUser(cur);
                    if (user.getPassword() != null && user.getPassword().equals(nfc)) {
                        cur.close();
                        return user;
                    }
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return null;
    }

    private static UserRecord scanUserByNameAndNfc(String userName, String nfc) {
        Cursor cur;
        try {
            cur = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM users", null);

            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    UserRecord user = readUser(cur);
                    if (user.getUserName() != null && user.getUserName().equals(userName) && user.getPassword() != null && user.getPassword().equals(nfc)) {
                        cur.close();
                        return user;
                    }
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return null;
    }

    /**
     * Matches the password against accessToken, which holds the decrypted p column.
     */
    private static UserRecord scanUserByNameAndPassword(String userName, String password) {
        Cursor cur;
        try {
            cur = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM users", null);

            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    UserRecord user = readUser(cur);
                    if (user.getUserName() != null && user.getUserName().equals(userName) && user.getAccessToken() != null && user.getAccessToken().equals(password)) {
                        cur.close();
                        return user;
                    }
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return null;
    }

    private static final String LOG_TAG = "com.obrolio.storage.database2.UserStore";
}
