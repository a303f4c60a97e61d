package com.obrolio.storage.database2;

import java.util.LinkedHashMap;

/**
 * Holds one email queued while offline and mirrors one offlineEmails row as OfflineEmailStore
 * reads and writes it. An email with a null statusMessage counts as unsent.
 */
public class OfflineEmail {

    /**
     * These two constants are the values the code offers for emailType.
     */
    public static String customerType = "customer";
    public static String bugReportType = "bugReport";

    private int id;
    private String subject;
    private String body;
    private String recipient;
    private String cc;
    private String bcc;
    /**
     * Entries are persisted as "key|||value" joined by ";". deleteEmail treats each value as a
     * file path, and the LinkedHashMap keeps the order in which entries were added.
     */
    private LinkedHashMap<String, String> attachments;
    private String requestId;
    /**
     * Null while unsent. Once set in the database, the row no longer appears in getUnsentEmails.
     */
    private String statusMessage;
    /**
     * insertEmail always stores this lower-cased with Locale.ROOT.
     */
    private String username;
    private String emailType;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public LinkedHashMap<String, String> getAttachments() {
        return attachments;
    }

    public void setAttachments(LinkedHashMap<String, String> attachments) {
        this.attachments = attachments;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmailType() {
        return emailType;
    }

    public void setEmailType(String emailType) {
        this.emailType = emailType;
    }
}
