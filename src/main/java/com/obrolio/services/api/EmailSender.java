/*
 * Delivers one OfflineEmail and returns a JSONObject describing the outcome, or null. sendEmail
 * picks the path by email type. Some types are sent straight to an SMTP server through JavaMail.
 * The rest sign the mail's user in through UserAuthService and post the message as a multipart
 * form to the server's mail endpoint, using the resulting ticket. buildJson turns the subject,
 * body and comma-separated address lists into the JSON part of that form. On both paths,
 * attachments are file paths keyed by attachment id, and files that do not exist are left out.
 * Errors are logged and become null or a failure object rather than being thrown.
 */
package com.obrolio.services.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.logging.Logger2;
import com.obrolio.services.UserAuthService;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.storage.database2.OfflineEmail;
import com.obrolio.storage.database2.UserRecord;
import com.obrolio.storage.database2.UserStore;
import com.obrolio.utils.AgPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailSender extends Authenticator {

    private static final String TAG = "com.obrolio.services.api.EmailSender";

    public EmailSender() {
        super();
    }

    /**
     * Returns the SMTP result object or the server's parsed reply. It returns null when no user
     * could be signed in, when the server call fails, or on any exception.
     */
    public JSONObject sendEmail(OfflineEmail email) {
        try {
            // A null type and the customer type go through the server path; any other type goes
            // straight to SMTP.
            if (email.getEmailType() != null && !email.getEmailType().equals(OfflineEmail.customerType)) {
                JSONObject jsonObject = sendEmailViaRedmine(email);
                return jsonObject;
            } else {
                // A stored record with username, access token and password all null counts as
                // missing. The live user from LayoutActivity replaces it only when that user is
                // available.
                UserRecord user = UserStore.findUserByName(email.getUsername());
                if (user == null || ((user.getUserName() == null && user.getAccessToken() == null && user.getPassword() == null))) {
                    if (LayoutActivity.instance != null && LayoutActivity.instance.user != null) {
                        user = new UserRecord();
                        user.setUserName(LayoutActivity.instance.user.getUserName());
                        // The live user's password (access-token slot), card (password slot) and
                        // SSO user (display name) sign in below as a stored record does.
                        user.setAccessToken(LayoutActivity.instance.user.getAccessToken());
                        user.setPassword(LayoutActivity.instance.user.getPassword());
                        user.setDisplayName(LayoutActivity.instance.user.getDisplayName());
                    }
                }
                SsoUser ssoUser = null;
                // A username plus a non-blank access token takes the first branch. For example, a
                // token of "  " trims to empty, so a record that also has a password falls through
                // to loginNfc. The display name must hold JSON for SsoUser, or readValue throws
                // into the catch below.
                if (user != null && user.getUserName() != null && user.getAccessToken() != null && !user.getAccessToken().trim().equals("")) {
                    ssoUser = UserAuthService.login(ObrolioLauncherApplication.mapper.readValue(user.getDisplayName(), SsoUser.class), new LoginData(user.getUserName(), user.getAccessToken(), user.getPassword()));
                } else if (user != null && user.getPassword() != null) {
                    ssoUser = UserAuthService.loginNfc(ObrolioLauncherApplication.mapper.readValue(user.getDisplayName(), SsoUser.class), new LoginData(user.getUserName(), user.getAccessToken(), user.getPassword()));
                }

                // A null sign-in result skips sending and reaches the final return null without a
                // log line.
                if (ssoUser != null) {
                    // The ticket is sent as the Authorization header.
                    JSONObject jsonObject = sendEmailViaServer(ssoUser.getTicket(), email);
                    Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG, "Email sent - TO: " + email.getRecipient() + ", SUBJECT:" + email.getSubject() + " - " + jsonObject);
                    return jsonObject;
                }
            }
        } catch (Exception e) {
            // Building the detailed message calls the email's getters. If that throws, a short
            // message is logged instead. In both cases the generic failure line follows.
            try {
                Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "Email sent - failed! TO: " + email.getRecipient() + ", SUBJECT:" + email.getSubject());
            } catch (Exception ee) {
                Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "Email sent1 - failed!");
                e.printStackTrace();
            }
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "Email sent - failed!");
            e.printStackTrace();
        }
        return null;
    }

    private static JSONObject sendEmailViaServer(String accessToken, OfflineEmail email) {
        JSONObject serverFeedback = null;
        // A new client is built on every call, with 10-second connect and read timeouts.
        OkHttpClient httpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        MultipartBody.Builder datax = null;
        URL urlx = null;
        Response response = null;
        try {
            // The email's request id travels as the UUID query parameter.
            urlx = new URL(UrlBuilder.create("api/mailSender/sendMail?UUID=" + email.getRequestId()).build());
            RequestBody requestBody = RequestBody.create(buildJson(email).toString(), MediaType.parse("application/json; charset=utf-8"));
            datax = new MultipartBody.Builder();
            datax.setType(MultipartBody.FORM);
            // The JSON from buildJson is the form part "email", sent without a file name.
            datax.addFormDataPart("email", null, requestBody);
            if (email.getAttachments() != null && email.getAttachments().size() > 0) {
                for (String attachmentId : email.getAttachments().keySet()) {
                    String attachmentFilePath = email.getAttachments().get(attachmentId);
                    File file = new File(attachmentFilePath);
                    if (file.exists()) {
                        // Each existing file is a "files[]" part whose file name is the attachment
                        // id, sent with no media type.
                        datax.addFormDataPart("files[]", attachmentId, RequestBody.create(file, null));
                    }
                }
            }
            MultipartBody multipartBody = datax.build();
            Request request = new Request.Builder()
                    .header("Authorization", accessToken)
                    .header("Content-Type", "multipart/form-data")
                    .url(urlx)
                    .post(multipartBody)
                    .build();

            // This is a synchronous call, so callers must be off the Android main thread.
            response = httpClient.newCall(request).execute();

            // On a 2xx reply, the body is read line by line and joined without separators. An
            // empty body returns null, and an unparsable body is logged and returns null.
            if (response.isSuccessful()) {
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                // Jackson's configure changes the shared application mapper, so every later use of
                // it ignores unknown properties too.
                ObrolioLauncherApplication.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                try {
                    String serverFeedbackRaw = stringBuilder.toString();
                    if (serverFeedbackRaw != null && !serverFeedbackRaw.equals("")) {
                        serverFeedback = new JSONObject(serverFeedbackRaw);
                    }
                } catch (Exception e) {
                    Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG, "1. sendEmailToObrolioServer ERROR: " + urlx.toString() + " | " + e.getMessage() + "\n" + (e.getCause() != null ? e.getCause().toString() : ""));
                    e.printStackTrace();
                    return null;
                }
                return serverFeedback;
            } else {
                // On a non-2xx reply, the body is read only for the log line, and the method
                // returns null.
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                String errorMessage = stringBuilder.toString();
                Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "2. sendEmailToObrolioServer ERROR: " + errorMessage);
            }
        } catch (Exception e) {
            Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG, "3. sendEmailToObrolioServer ERROR: " + urlx.toString() + " | " + e.getMessage() + "\n" + (e.getCause() != null ? e.getCause().toString() : ""));
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Recipient, cc and bcc must be non-null, or split throws. For example, a cc of "" splits to
     * [""], which is skipped and yields an empty array. "a@x, b@x" yields ["a@x","b@x"]. The "to"
     * list has no empty-piece check.
     */
    private static JSONObject buildJson(OfflineEmail email) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("subject", email.getSubject());
        jsonObject.put("body", email.getBody());
        JSONArray jsonArrayTo = new JSONArray();
        for (String element : email.getRecipient().split(",")) {
            jsonArrayTo.put(element.trim());
        }
        jsonObject.put("to", jsonArrayTo);
        JSONArray jsonArrayCc = new JSONArray();
        for (String element : email.getCc().split(",")) {
            if (!element.equals(""))
                jsonArrayCc.put(element.trim());
        }
        jsonObject.put("cc", jsonArrayCc);
        JSONArray jsonArrayBcc = new JSONArray();
        for (String element : email.getBcc().split(",")) {
            if (!element.equals(""))
                jsonArrayBcc.put(element.trim());
        }
        jsonObject.put("bcc", jsonArrayBcc);
        return jsonObject;
    }

    /**
     * Always returns an object whose "type" is "success" or "failure". On failure it also carries
     * an "exception" text built from the message and cause.
     */
    private static JSONObject sendEmailViaRedmine(OfflineEmail email) {
        JSONObject serverFeedback = new JSONObject();
        try {
            // The settings go into the JVM-wide system properties that the default session reads,
            // with 60-second timeouts and JavaMail debug output on.
            Properties properties = System.getProperties();
            // The SMTP host and port are settings, with these defaults.
            properties.put("mail.smtp.host", AgPreferences.getString("PREF_KEY_SMTP_HOST", "smtp.mailhost.example"));
            properties.put("mail.smtp.port", AgPreferences.getString("PREF_KEY_SMTP_PORT", "25"));
            properties.put("mail.smtp.timeout", "60000");
            properties.put("mail.smtp.connectiontimeout", "60000");
            properties.put("mail.debug", "true");
            Session session = Session.getDefaultInstance(properties);
            MimeMessage mimeMessage = new MimeMessage(session);
            // Every message on this path uses this fixed sender, and only a TO recipient is set.
            mimeMessage.setFrom(new InternetAddress("sender@mailhost.example"));
            mimeMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(email.getRecipient()));
            mimeMessage.setSubject(email.getSubject());
            BodyPart messageBodyPart = new MimeBodyPart();
            // The body is the first part, as HTML. Attachments follow, named by the file's own
            // name on disk rather than by the attachment id.
            messageBodyPart.setContent(email.getBody(), "text/html");
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);
            if (email.getAttachments() != null && email.getAttachments().size() > 0) {
                for (String attachmentId : email.getAttachments().keySet()) {
                    String attachmentFilePath = email.getAttachments().get(attachmentId);
                    File file = new File(attachmentFilePath);
                    if (file.exists()) {
                        MimeBodyPart fileBodyPart = new MimeBodyPart();
                        FileDataSource fileDataSource = new FileDataSource(file);
                        fileBodyPart.setDataHandler(new DataHandler(fileDataSource));
                        fileBodyPart.setFileName(file.getName());
                        multipart.addBodyPart(fileBodyPart);
                    }
                }
            }
            mimeMessage.setContent(multipart);

            // Connects, sends and closes in one blocking call, waiting up to the timeouts set
            // above.
            Transport.send(mimeMessage);
            serverFeedback.put("type", "success");
        } catch (Exception e) {
            try {
                serverFeedback.put("type", "failure");
                serverFeedback.put("exception", e.getMessage() + " : " + (e.getCause() != null ? e.getCause().toString() : ""));
            } catch (JSONException e1) {
                // If recording the failure in JSON fails, that is only printed; the object is
                // still returned.
                e1.printStackTrace();
            }
            Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG, "3. sendEmailToRedmineServer ERROR: " + e.getMessage() + "\n" + (e.getCause() != null ? e.getCause().toString() : ""));
            e.printStackTrace();
        }
        return serverFeedback;
    }
}
