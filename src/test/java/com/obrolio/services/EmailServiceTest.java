/*
 * Checks that a queued bug report is sent over SMTP and then leaves the offline queue. A loopback
 * server socket answers one SMTP session on a pool thread and returns its transcript, while the
 * test points the app's SMTP preferences at that port. It then queues a mail, sends it through
 * EmailService, and checks the recipient and subject lines in the transcript. Finally it checks
 * that no unsent mail remains.
 */
package com.obrolio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrolio.storage.database2.OfflineEmail;
import com.obrolio.storage.database2.OfflineEmailStore;
import com.obrolio.utils.AgPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The offline e-mail queue: a queued bug report goes out over SMTP and leaves the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailServiceTest {

    /**
     * Stands in for the SMTP host on loopback: takes one session and returns what the client
     * sent (commands and message).
     */
    private static CompletableFuture<String> receiveOneMail(ServerSocket serverSocket) {
        // Runs on the common pool, so the test thread is free to act as the client while this
        // thread accepts.
        return CompletableFuture.supplyAsync(() -> {
            StringBuilder session = new StringBuilder();
            try (Socket socket = serverSocket.accept()) {
                // A stalled client ends the read after 20 seconds with an exception, which is
                // recorded instead of hanging.
                socket.setSoTimeout(20000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                out.print("220 localhost\r\n");
                out.flush();
                String line;
                boolean data = false;
                while ((line = in.readLine()) != null) {
                    session.append(line).append('\n');
                    // Inside DATA only the "." line is answered, with 250; outside it DATA gets
                    // 354, QUIT gets 221, and any other command 250.
                    String reply = data ? (line.equals(".") ? "250 queued" : null)
                            : line.startsWith("DATA") ? "354 go on"
                            : line.startsWith("QUIT") ? "221 bye" : "250 ok";
                    // DATA enters message mode and a lone "." leaves it; body lines in between get
                    // no reply.
                    if (line.startsWith("DATA") || line.equals(".")) {
                        data = !data;
                    }
                    if (reply != null) {
                        out.print(reply + "\r\n");
                        out.flush();
                    }
                    if (line.startsWith("QUIT")) {
                        break;
                    }
                }
            } catch (Exception e) {
                // The exception's text goes into the transcript, so a failed session shows in the
                // assertion messages.
                session.append(e);
            }
            return session.toString();
        });
    }

    @Test
    public void queuedBugReportGoesOutOverSmtpAndLeavesTheQueue() throws Exception {
        // Port 0 gives a free loopback port, and the socket is closed when the test ends.
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Host and port are set before the listener starts and before the mail is queued.
            AgPreferences.putString("PREF_KEY_SMTP_HOST", "127.0.0.1");
            AgPreferences.putString("PREF_KEY_SMTP_PORT", String.valueOf(smtp.getLocalPort()));
            CompletableFuture<String> session = receiveOneMail(smtp);
            OfflineEmailStore.insertEmail("Sync fails", "<b>details</b>", "support@example.com", "", "",
                    new LinkedHashMap<String, String>(), "anna", OfflineEmail.bugReportType);

            // The only unsent mail is the one just queued, since this test inserted nothing else.
            OfflineEmail queued = OfflineEmailStore.getUnsentEmails().iterator().next();
            assertTrue(EmailService.sendEmail(queued));

            // Waits at most 30 seconds for the session transcript.
            String sent = session.get(30, TimeUnit.SECONDS);
            assertTrue(sent, sent.contains("RCPT TO:<support@example.com>"));
            assertTrue(sent, sent.contains("Subject: Sync fails"));
            // Sending with success must remove the mail from the unsent list.
            assertEquals(0, OfflineEmailStore.getUnsentEmails().size());
        }
    }
}
