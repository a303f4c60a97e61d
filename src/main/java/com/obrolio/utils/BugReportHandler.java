/*
 * Holds the recipient list for log report mails, and the list can be replaced at run time because
 * the field is not final.
 */
package com.obrolio.utils;

/**
 * Where log reports go: the addresses GnLogSender puts in the e-mail's To field. None are configured
 * here, so the user picks the recipient in the mail app.
 */
public class BugReportHandler {

	public static String[] supportEmails = new String[0];
}
