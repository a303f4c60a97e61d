/*
 * Runs a background loop that every ten minutes reads unsent offline emails from the store and
 * tries to send each one. A successful send deletes the email from the store; any other non-null
 * response is recorded as its status message. onStartCommand starts the worker thread only when
 * none is alive, and the loop repeats while running is true. onDestroy clears running and
 * interrupts the sleep. sendEmail is public and static, so one email can also be sent directly
 * without the loop.
 */
package com.obrolio.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.services.api.EmailSender;
import com.obrolio.storage.database2.OfflineEmail;
import com.obrolio.storage.database2.OfflineEmailStore;

import java.util.HashSet;

import org.json.JSONObject;

public class EmailService extends Service {

    private static final String TAG = "EmailService";

    private Thread thread = null;
    /**
     * The loop reads this after each sleep, so clearing it ends the worker at its next wake-up.
     */
    private boolean running = false;
    /**
     * Static, so it is shared by every instance of the service; it is true for the length of a
     * sending pass and reset in onDestroy.
     */
    private static boolean sending = false;

    public EmailService() {
        super();
    }

    @Override
    public void onDestroy() {
        Logger2.logGroup(LogGroup.SERVICE, TAG, "Service stopped!");
        try{
            // Interrupting cuts the ten-minute sleep short so the loop can re-check running.
            if (thread != null) thread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        running = false;
        sending = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.logGroup(LogGroup.SERVICE, TAG, "Service started!");

        // Set before the alive check, so a repeated start keeps an existing loop going.
        running = true;

        if (thread != null && thread.isAlive()) {
            return START_NOT_STICKY;
        }

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    sendPendingEmails();
                    try {
                        Thread.sleep(10 * 60 * 1000); // 10 MINUTES
                    } catch (InterruptedException e) {
                        // An interrupt only ends the current sleep; the loop sends again if
                        // running is still true.
                        Logger2.logGroup(LogGroup.SERVICE, TAG, "Service interrupted");
                    }
                } while (running);
                stopSelf();
            }
        });
        thread.start();

        return START_NOT_STICKY;
    }

    private void sendPendingEmails() {
        // A pass is skipped entirely while the flag is set.
        if (!sending) {
            sending = true;
            Logger2.logGroup(LogGroup.SERVICE, TAG, "Email sending START");
            HashSet<OfflineEmail> emails = OfflineEmailStore.getUnsentEmails();
            if (emails == null || emails.size() == 0) {
                Logger2.logGroup(LogGroup.SERVICE, TAG, "Email sending STOP, no emails");
                // Reset on this early return too, otherwise every later pass would be skipped.
                sending = false;
                return;
            }

            for (OfflineEmail e : emails) {
                sendEmail(e);
            }
            Logger2.logGroup(LogGroup.SERVICE, TAG, "Email sending STOP");
            sending = false;
        }
    }

    /**
     * Returns true only when the response has "type" equal to "success", and then removes the
     * email from the store. A null response or an exception leaves the stored email unchanged, so
     * the next pass tries it again.
     */
    public static boolean sendEmail(OfflineEmail e) {
        try {
            EmailSender es = new EmailSender();
            JSONObject result = es.sendEmail(e);

            if (result != null) {
                if (result.has("type") && result.get("type").equals("success")) {
                    Logger2.logGroup(LogGroup.SERVICE, TAG, "Email sending - MAIL SENT! TO: " + e.getRecipient() + ", SUBJECT: " + e.getSubject() + ", RESPONSE: " + result.toString());
                    OfflineEmailStore.deleteEmail(e);
                    return true;
                } else {
                    // The id is turned into a string key, for example id 42 becomes "42".
                    OfflineEmailStore.updateStatusMessage("" + e.getId(), result.toString());
                    Logger2.logGroup(LogGroup.SERVICE, TAG, "Email sending - MAIL NOT SENT! TO: " + e.getRecipient() + ", SUBJECT: " + e.getSubject() + ", RESPONSE: " + result.toString());
                }
            } else {
                Logger2.logGroup(LogGroup.SERVICE, TAG, "Email sending - MAIL NOT SENT! TO: " + e.getRecipient() + ", SUBJECT: " + e.getSubject() + ", RESPONSE: NULL!");
            }
        } catch (Exception ex) {
            Logger2.logGroup(LogGroup.EXCEPTION, TAG, "Email sending - MAIL NOT SENT! TO: " + e.getRecipient() + ", SUBJECT: " + e.getSubject());
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and works only when started.
        return null;
    }
}
