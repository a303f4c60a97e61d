/*
 * Queues outgoing emails in the offlineEmails table and reads them back for sending. insertEmail
 * packs the attachments map into one text column, and both readers unpack it the same way. An
 * email counts as unsent while its statusMessage is null: updateStatusMessage sets that field, and
 * deleteEmail removes the row together with its attachment files inside the app's attachments
 * folder. Failures are printed and the shared database instance is discarded; the methods then
 * return -1, false, null or the rows collected so far.
 */
package com.obrolio.storage.database2;

import android.content.ContentValues;
import android.database.Cursor;

import com.obrolio.storage2.AppFiles;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class OfflineEmailStore {

    /**
     * username must not be null, because it is lower-cased with Locale.ROOT so the result does not
     * depend on the device locale. Each row gets a random UUID as its requestId. Returns the new
     * row id. insertOrThrow throws on constraint errors, so a failed insert also discards the
     * database instance and returns -1.
     */
    public static long insertEmail(String subject, String body, String recipient, String cc, String bcc, LinkedHashMap<String, String> attachments, String username, String emailType) {

        try {
            ContentValues values = new ContentValues();
            values.put("subject", subject);
            values.put("body", body);
            values.put("recipient", recipient);
            values.put("cc", cc);
            values.put("bcc", bcc);
            values.put("username", username.toLowerCase(Locale.ROOT));
            values.put("emailType", emailType);
            values.put("requestId", UUID.randomUUID().toString());

            // Example: {"a.pdf"->"/p/a.pdf", "b.png"->"/p/b.png"} builds
            // "a.pdf|||/p/a.pdf;b.png|||/p/b.png;" and the trailing ";" is then trimmed. Keys and
            // values must not contain ";" or "|||", because the readers split on them.
            String attachmetsString = "";
            if (attachments != null) {
                for (String key : attachments.keySet()) {
                    attachmetsString += key + "|||" + attachments.get(key) + ";";
                }
            }
            // A null or empty map leaves the attachments column NULL, and the readers turn that
            // into an empty map.
            if (!attachmetsString.equals("")) {
                attachmetsString = attachmetsString.substring(0, attachmetsString.length() - 1);
                values.put("attachments", attachmetsString);
            }

            return ObrolioDatabase.getInstance().getDatabase().insertOrThrow("offlineEmails", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
            return -1;
        }
    }

    /**
     * The id is matched against "ID", which SQLite treats the same as the id column because column
     * names are case-insensitive. Returns the number of rows updated (0 for an unknown id) or -1
     * on error. A non-null message removes the email from getUnsentEmails.
     */
    public static long updateStatusMessage(String id, String statusMessage) {

        try {
            ContentValues values = new ContentValues();
            values.put("statusMessage", statusMessage);

            return ObrolioDatabase.getInstance().getDatabase().update("offlineEmails", values, "ID=?", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
            return -1;
        }
    }

    /**
     * Deletes only attachment files whose path contains the attachments folder path, and leaves
     * files elsewhere in place. The files are handled before the row, so an exception in that loop
     * keeps the row and returns false. getAttachments must not be null; the two readers always set
     * a map.
     */
    public static boolean deleteEmail(OfflineEmail offlineEmail) {

        boolean result = false;
        try {
            for (Map.Entry<String, String> entry : offlineEmail.getAttachments().entrySet()) {
                if (entry.getValue().contains(AppFiles.INSTANCE.getAttachmentsFolder().getPath())) {
                    File toDelete = new File(entry.getValue());
                    if (toDelete.exists()) {
                        toDelete.delete();
                    }
                }
            }
            ObrolioDatabase.getInstance().getDatabase().execSQL("DELETE FROM offlineEmails WHERE id='" + offlineEmail.getId() + "'");
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return result;
    }

    /**
     * Reads only rows whose statusMessage is null. If any row fails to parse, the method stops
     * there and returns the emails read up to that point.
     */
    public static HashSet<OfflineEmail> getUnsentEmails() {

        HashSet<OfflineEmail> result = new HashSet<OfflineEmail>();

        try {
            Cursor c = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM offlineEmails WHERE statusMessage IS NULL", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    OfflineEmail email = new OfflineEmail();
                    email.setId(c.getInt(c.getColumnIndex("id")));
                    email.setSubject(c.getString(c.getColumnIndex("subject")));
                    email.setBody(c.getString(c.getColumnIndex("body")));
                    email.setRecipient(c.getString(c.getColumnIndex("recipient")));
                    email.setCc(c.getString(c.getColumnIndex("cc")));
                    email.setBcc(c.getString(c.getColumnIndex("bcc")));
                    email.setRequestId(c.getString(c.getColumnIndex("requestId")));
                    email.setStatusMessage(c.getString(c.getColumnIndex("statusMessage")));
                    email.setUsername(c.getString(c.getColumnIndex("username")));
                    email.setEmailType(c.getString(c.getColumnIndex("emailType")));
                    LinkedHashMap<String, String> attachments = new LinkedHashMap<String, String>();
                    String attachmetsString = c.getString(c.getColumnIndex("attachments"));
                    if (attachmetsString != null) {
                        // Example: "a|||p1;b|||p2" splits on ";" into "a|||p1" and "b|||p2", then
                        // each part splits into a key and a value, giving a->p1 and b->p2. An
                        // entry without "|||" has no parts[1], so the exception ends the whole
                        // read.
                        for (String key : attachmetsString.split(";")) {
                            // The pipes are escaped because split takes a regular expression, in
                            // which an unescaped | means alternation.
                            String[] parts = key.split("\\|\\|\\|");
                            attachments.put(parts[0], parts[1]);
                        }
                    }
                    email.setAttachments(attachments);
                    result.add(email);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return result;
    }

    /**
     * Builds one email by its numeric id with the same column mapping and attachment parsing as
     * getUnsentEmails. Returns null when no row matches or on error.
     */
    public static OfflineEmail getEmail(long Id) {

        OfflineEmail email = null;

        try {
            Cursor c = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM offlineEmails WHERE id=" + Id, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                email = new OfflineEmail();
                email.setId(c.getInt(c.getColumnIndex("id")));
                email.setSubject(c.getString(c.getColumnIndex("subject")));
                email.setBody(c.getString(c.getColumnIndex("body")));
                email.setRecipient(c.getString(c.getColumnIndex("recipient")));
                email.setCc(c.getString(c.getColumnIndex("cc")));
                email.setBcc(c.getString(c.getColumnIndex("bcc")));
                email.setRequestId(c.getString(c.getColumnIndex("requestId")));
                email.setStatusMessage(c.getString(c.getColumnIndex("statusMessage")));
                email.setUsername(c.getString(c.getColumnIndex("username")));
                email.setEmailType(c.getString(c.getColumnIndex("emailType")));
                LinkedHashMap<String, String> attachments = new LinkedHashMap<String, String>();
                String attachmetsString = c.getString(c.getColumnIndex("attachments"));
                if (attachmetsString != null) {
                    for (String key : attachmetsString.split(";")) {
                        String[] parts = key.split("\\|\\|\\|");
                        attachments.put(parts[0], parts[1]);
                    }
                }
                email.setAttachments(attachments);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return email;
    }
}
