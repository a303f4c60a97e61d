/*
 * Turns an image view into a tap target that starts a phone call, opens an SMS screen, composes an
 * email or opens a web page, depending on which gn: attribute set it up. invokeObrolioMethod
 * routes each attribute to a sets_ method, which stores the text and sets actionType, and the
 * click listener switches on actionType to pick the action. getValue and setValue read and write
 * the stored text.
 */
package com.obrolio.widgets;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.resources.ResourceManager;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.StringUtils2;

public class GnPhoneAction extends GnImageView {
	public static final String ATTRIB_PHONE = "gn:s_phone";
	
	/**
	 * phoneIntent compares its type argument with these fields by reference, so callers must pass
	 * these fields themselves, not equal strings.
	 */
	private static String INTENT_CALL = "tel:";
	private static String INTENT_SMS = "sms:";
	
	private static Integer DEFAULT_ACTION = -1;
	public static Integer PHONE_ACTION = 0;
	public static Integer SMS_ACTION = 1;
	public static Integer EMAIL_ACTION = 2;
	private static Integer WEBPAGE_ACTION = 3;  
	private static Integer DOWNLOAD_ACTION = 4;

	private String phoneNumber;
	private String emailAddress;
	private String webPageAddress;
	private String downloadUrl;

	/**
	 * Only the last setter called decides the action; values stored by earlier setters stay in
	 * their fields.
	 */
	private int actionType = DEFAULT_ACTION;
	
	private  Context context;
	private int orientation;
	
	@SuppressLint("NewApi")
	public GnPhoneAction(Context context, int orientation) {
		super(context, orientation);
		this.orientation = orientation;
		this.context = context;
		this.setOnClickListener(new DefaultOnClickListener());
	}
	
	public GnPhoneAction(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.setOnClickListener(new DefaultOnClickListener());
	}
	
	class DefaultOnClickListener implements OnClickListener {				
		
		@Override
			public void onClick(View v) {
				
			// If no setter has been called, a tap only shows an error dialog.
			if (actionType == DEFAULT_ACTION) {
				DialogHelper.showErrorDialog(getClass().getName() + ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGnPhoneActionErrorActions"));

				}
			else if (actionType == GnPhoneAction.PHONE_ACTION) {
				phoneNumberAction(INTENT_CALL);
			}
			else if (actionType == GnPhoneAction.SMS_ACTION) {
				phoneNumberAction(INTENT_SMS);
			}
			else if (actionType == GnPhoneAction.EMAIL_ACTION) {
				emailAction();
			}
			else if (actionType == GnPhoneAction.WEBPAGE_ACTION) {
				webPageAction();
			}
			else if (actionType == GnPhoneAction.DOWNLOAD_ACTION) {
				downloadFileAction();
			}	
		}
	}

	public void sets_phone(SpannableStringBuilder string) {
		actionType = PHONE_ACTION;		
		// An empty value becomes null, so a later tap opens the dialer or messaging screen with no
		// number.
		string = string.toString().equals("") ? null : string;		
		phoneNumber = string != null ? string.toString() : null;
	}		
	
	public void sets_sms(SpannableStringBuilder string) {
		// sets_phone sets PHONE_ACTION, so actionType has to be overwritten after the call.
		sets_phone(string);
		actionType = SMS_ACTION;
	}
	
	public void sets_email(SpannableStringBuilder string) {
		actionType = EMAIL_ACTION;
		emailAddress = string.toString();
	}

	public void sets_webpage(SpannableStringBuilder string) {
		actionType = WEBPAGE_ACTION;
		webPageAddress = string.toString();
	}


	public void sets_downloadFile(SpannableStringBuilder string) {
		actionType = DOWNLOAD_ACTION;
		downloadUrl = string.toString();
	}

	private String formatPhoneNumber(String phone) {		
		phone.trim();
		// Strips plus signs, slashes, dashes and spaces: "+49 170-123/45" becomes "4917012345".
		return phone.replace("+", "")
		 			 .replace("/", "")
		 			 .replace("-", "")
		 			 .replace(" ", "");
	}
	
	private void phoneNumberAction(String action) {
		
		if (phoneNumber != null) {
			
			//check number validity
			String phone = formatPhoneNumber(phoneNumber);
			// Any other character left after stripping, such as a bracket or letter, makes the tap
			// do nothing; when the check passes, the unstripped number goes into the URI.
			boolean matches = phone.matches("[0-9]+");
			if (matches) {
				if (phone.length() > 0) {
					phoneIntent(phoneNumber, action);
				}
			}
		}
		else {
			phoneIntent(action);
		}
	}

	private void emailAction() {
				
		// A null address opens a blank compose chooser; an address that fails the pattern makes
		// the tap do nothing.
		if (emailAddress != null) {
			
			//check address validity
			boolean matches = StringUtils2.matchesRegex(
				"^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$", 
				emailAddress);

			if (matches) {
				sendEmail();
			}
		}
		else {
			sendEmail();
		}
	}

	private void sendEmail() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");

		if (emailAddress != null) {
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
		} else {
			i.putExtra(Intent.EXTRA_SUBJECT, "subject of email");
			i.putExtra(Intent.EXTRA_TEXT, "body of email");
		}
		try {
			context.startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	private void phoneIntent(String phone, String type) {

		Intent intent = null;
		String uri = type + phone;
		
		if (type == INTENT_CALL) {
			// ACTION_CALL dials at once and needs the call permission, so a SecurityException is
			// caught below along with a missing activity.
			intent = new Intent (Intent.ACTION_CALL, Uri.parse(uri));
		}
		else if (type == INTENT_SMS) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		}
		
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException | SecurityException ex) {
			ex.printStackTrace();
		}
	}
	
	private void phoneIntent(String type) {

		Intent intent = null;		
		
		if (type == INTENT_CALL) {
			// Without a number, the call case opens the dialer screen and the SMS case views the
			// bare sms: URI.
			intent = new Intent(Intent.ACTION_CALL_BUTTON);
		}
		else if (type == INTENT_SMS) {
			String uri = INTENT_SMS;
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		}
		
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}
	
	private void webPageAction() {
		
		try {
		
			// An address that fails the http, https or ftp pattern is ignored; an exception while
			// starting the viewer shows the invalid-URL dialog.
			if (webPageAddress != null) {
			
				//check the web page address
				boolean match = StringUtils2.matchesRegex(
				"\\b(https?|ftp)://([-A-Za-z0-9.]+)(/[-A-Za-z0-9+&@#/%=~_|!:,.;]*)?(\\?[A-Za-z0-9+&@#/%=~_|!:,.;]*)?", 
				webPageAddress);
			
				if (match) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(webPageAddress));
					context.startActivity(i);
					
				}
			}
		}
		catch (Exception e) {			
			DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGnPhoneActionErrorInvalidUrl"));
			// The error dialog is shown.
		}
	}
	
	private void downloadFileAction() {
		
		boolean match = StringUtils2.matchesRegex(
				"\\b(https?|ftp)://([-A-Za-z0-9.]+)(/[-A-Za-z0-9+&@#/%=~_|!:,.;]*)?(\\?[A-Za-z0-9+&@#/%=~_|!:,.;]*)?", 
				downloadUrl);
	}

	/**
	 * Generic way to get the value associated with this widget instance.
	 * Depending on the action, the associated string returned must be
	 * the phone number, the email address, the web page address or the download url.
	 */
	public String getValue() {
		
		// The first non-null field wins in this fixed order, so after a phone setter followed by
		// an email setter this still returns the phone number.
		if (phoneNumber != null) {
			return phoneNumber;
		}
		else if (emailAddress != null) {
			return emailAddress;
		}
		else if (webPageAddress != null) {
			return webPageAddress;
		}
		else if (downloadUrl != null) {
			return downloadUrl;
		}
		else return null;
	}

	public void setValue(String value) {
		
		// The value goes into the field of the current action; while no action is set it is
		// dropped.
		if (actionType == PHONE_ACTION) {
			phoneNumber = value;
		}
		else if(actionType == SMS_ACTION) {
			phoneNumber = value;
		}
		else if (actionType == EMAIL_ACTION) {
			emailAddress = value;
		}
		else if (actionType == WEBPAGE_ACTION) {
			webPageAddress = value;
		}
		else if (actionType == DOWNLOAD_ACTION) {
			downloadUrl = value;
		}
	}	
	
	/**
	 * Gets the action type associated to this GnPhoneAction instance
	 */
	public int getActionType() {
		return actionType;
	}

	@Override
	public boolean invokeObrolioMethod(String method, View view, String tag,
			String value, XmlLayoutInflater o) {

		boolean executed = true;
		
		// Each of the five attribute keys wraps its value in a SpannableStringBuilder so the
		// setters can be reused; any other key returns false.
		switch (tag) {
			
			case ("gn:s_phone"): {
				this.sets_phone(new SpannableStringBuilder(value));
				break;
			}
			
			case ("gn:s_email"): {
				this.sets_email(new SpannableStringBuilder(value));
				break;
			}
			
			case ("gn:s_webpage"): {
				this.sets_webpage(new SpannableStringBuilder(value));
				break;
			}
			
			case ("gn:s_downloadFile"): {
				this.sets_downloadFile(new SpannableStringBuilder(value));
				break;
			}
			
			case ("gn:s_sms"): {
				this.sets_sms(new SpannableStringBuilder(value));
				break;
			}
						
			//Default case
			default: {
				executed = false;
			}
		}
		
		return executed;
	}	
}
