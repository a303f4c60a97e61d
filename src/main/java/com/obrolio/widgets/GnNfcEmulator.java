/*
 * Provides an on-screen form that fakes an NFC tag scan. The user types a tag id in hex and
 * optional text, and the dispatch button sends a TAG_DISCOVERED intent to an activity as if a real
 * tag had been read. The form is either the built-in widget_en_nfcemulator layout or a control
 * layout XML named by the gn:s_customLayoutXml tag entry, whose views are bound to the fields by
 * their ids. createView builds the form and wires its listeners. On click, the form's values go to
 * the static nfcScanSimulate, which uses hexStringToByteArray to turn the id into bytes.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.android.nfcservice.nfc.NdefTagWriter;
import com.obrolio.files.StorageFile;
import com.obrolio.storage2.AppFiles;
import com.obrolio.resources.ResourceManager;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class GnNfcEmulator extends LinearLayout implements GnWidgetLifeCycle {

	/**
	 * The first, second and fourth constants are the android:id names, without the @+id/ prefix,
	 * that checkCustomLayout looks for in a custom layout; CUSTOM_XML_LAYOUT is the tag key naming
	 * that layout file.
	 */
	public static final String EDITTEXT_NFCID = "etNfcId";
	public static final String EDITTEXT_NFC_CONTENT = "etNfcContent";
	public static final String CUSTOM_XML_LAYOUT = "gn:s_customLayoutXml";
	public static final String EDITTEXT_NFC_BUTTON = "btnNfcDispatch";
	
	private EditText etNfcId;
	private EditText etNfcContent;
	private Button btnNfcDispatch;

	private Context context;
	
	private String customXmlLayout;
	/**
	 * The activity the fake scan is sent to; it is read at click time, so a later
	 * setNfcLaunchClass call takes effect for the next click.
	 */
	private Class<?> nfcLaunchClass;
	int orientation;
	/**
	 * Maps id names to numeric view ids as reported by the XmlLayoutInflater of the last custom
	 * layout; only checkCustomLayout fills it.
	 */
	Hashtable<String, Integer> allIds;

	
	public GnNfcEmulator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		nfcLaunchClass = LayoutActivity.class;

		// Builds the form from whatever tag the view has at this point; the orientation
		// constructor below builds nothing, so createView has to run later, for example through
		// onSetTagComplete.
		createView(getTag());
		setupWidget();
	}

	public GnNfcEmulator(Context context, int orientation) {
		super(context);
		this.context = context;
		this.orientation = orientation;
		nfcLaunchClass = LayoutActivity.class;
	}

	/**
	 * This method must be called if the emulator is invoked from an activity
	 * other than the default layout activity. In that case, it should be used
	 * to pass the activity that will launch
	 * @param launchClass
	 */
	public void setNfcLaunchClass(Class<?> launchClass) {
		
		nfcLaunchClass = launchClass;
	}

	
	@Override
	public void setupWidget() {		
		//By default, set the padding to 25 if it is not declared
		if (!isPaddingDeclared()) this.setPadding(25, 0, 0, 0);
	}

	
	/**
	 * True if there were any values assigned to paddings, 
	 * otherwise false.
	 */
	private boolean isPaddingDeclared() {
		
		return (StringUtils2.hasMapKey("android:padding", getTag()) || StringUtils2.hasMapKey("android:paddingLeft", getTag()) || 
				StringUtils2.hasMapKey("android:paddingRight", getTag()) || StringUtils2.hasMapKey("android:paddingTop", getTag()) 
				|| StringUtils2.hasMapKey("android:paddingBottom", getTag()));

	}
	
	
	@Override
	public void onSetTagComplete(Object tag) {
		createView(tag);
	}

	/**
	 * Runs from the constructor with the view tag and again from onSetTagComplete; each run first
	 * removes the layout of an earlier one, so only the last layout is shown.
	 */
	public void createView(Object tag) {
		android.view.View v;
		removeAllViews();
		// The custom layout key is read from the view's current tag, not from the argument; the
		// argument only has to be non-null.
		if (tag != null && StringUtils2.hasMapKey(CUSTOM_XML_LAYOUT, getTag())) {
			customXmlLayout = StringUtils2.getMapValue(CUSTOM_XML_LAYOUT, getTag());

			v = checkCustomLayout();
			if (v != null) {
				addView(v);
				// The button comes from checkCustomLayout, so the custom layout needs a view with
				// the id btnNfcDispatch.
				btnNfcDispatch.setOnClickListener(new DefaultOnClickListener());
			} else {
				DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorNoControlXml") + customXmlLayout);
			}

		} else {
		
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With attachToRoot true the layout is added to this view and this view is returned,
			// so the lookups below search the new children.
			v = inflater.inflate(R.layout.widget_en_nfcemulator, this, true);
			
			this.etNfcId = (EditText) v.findViewById(R.id.etNfcId);
			this.etNfcContent = (EditText) v.findViewById(R.id.etNfcContent);
			this.btnNfcDispatch = (Button) v.findViewById(R.id.btnNfcDispatch);
			
			btnNfcDispatch.setOnClickListener(new DefaultOnClickListener());
		}

		if (etNfcId != null) {
			// Trimming on focus loss means the id read on click has no surrounding spaces once the
			// user has left the field.
			etNfcId.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						// Set the trims
						String val = etNfcId.getText()
								.toString().trim();
						etNfcId.setText(val);
					}
				}
			});
		}

		if (etNfcContent != null) {
			etNfcContent.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						// Set the trims
						String val = etNfcContent.getText()
								.toString().trim();
						etNfcContent.setText(val);
					}
				}
			});
		}
	
	}

	class DefaultOnClickListener implements OnClickListener {
	
		@Override
		public void onClick(View v) {

			// A null field passes null, which nfcScanSimulate rejects for the id and treats as no
			// message for the content.
			GnNfcEmulator.nfcScanSimulate(context, nfcLaunchClass, etNfcId != null ? etNfcId.getText().toString() : null,
					etNfcContent != null ? etNfcContent.getText().toString() : null);
			// Both fields are emptied after every click, including when the scan was rejected with
			// an error dialog.
			if (etNfcContent != null) etNfcContent.setText("");
			if (etNfcId != null) etNfcId.setText("");
		}
	
	}

	
	/**
	 * Simulates the process of dispatching a "fake" NFC scan. 
	 * The starting activity, the tag id (hex), and the content of the resulting
	 * NDEF message are passed as parameters
	 */
	public static void nfcScanSimulate(Context context,
			Class launchActivity, String layoutId, String messageText) {

		if (layoutId == null  || layoutId.length() == 0) {
			
			DialogHelper.showErrorDialog(
				ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxNfcEmulateShortId")
			);
			return;
		}

		// SINGLE_TOP lets a copy of the launch activity already on top receive the scan as a new
		// intent; FLAG_MUTABLE allows the intent given to send to be merged into this one.
		PendingIntent pI = PendingIntent.getActivity(context, 0, new Intent(
				context, launchActivity).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_MUTABLE);

		
		Intent i = new Intent();
		
		NdefMessage message = null;
		// An odd-length id comes back as null and ends here with the invalid-id dialog.
		byte[] nfcId = hexStringToByteArray(layoutId);
		
		if (nfcId == null) {
			DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxNfcEmulateInvalidId"));
			return;
		}
		
		
		// With empty text no NDEF message is built, so the intent carries only the id bytes.
		if (messageText != null && messageText.length() > 0) {
			message = NdefTagWriter
				.createTextMessage(messageText);
		}
		
		i.setAction("android.nfc.action.TAG_DISCOVERED");
		
		// No real Tag object exists, so EXTRA_TAG is present but null and a receiver must take the
		// id from EXTRA_ID.
		i.putExtra(NfcAdapter.EXTRA_TAG, (Parcelable) null);
		i.putExtra(NfcAdapter.EXTRA_ID, nfcId);
		if (message != null) {
			Parcelable[] messageList = new NdefMessage[1];
			messageList[0] = message;
			i.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, messageList);
		}
				
		try {
			// The intent passed here supplies the action and extras; a cancelled pending intent is
			// only logged.
			pI.send(context, Activity.RESULT_OK, i);
			
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Each pair of characters becomes one byte, high digit first: "0A1B" gives 0x0A and 0x1B. For
	 * "ABC" the array has one slot, and reading the missing fourth character throws, which turns
	 * into null.
	 */
	private static byte[] hexStringToByteArray(String s) {
	    
		int len = s.length();
	    byte[] data = new byte[len / 2];
	    
	    try {
	    
	    	for (int i = 0; i < len; i += 2) {
		        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
		                             + Character.digit(s.charAt(i+1), 16));
	    	}
	    
	    } 
	    catch (IndexOutOfBoundsException e) {
	    	return null;
	    }
	    return data;
	}

	
	@Override
	public boolean invokeObrolioMethod(String method, android.view.View v, String tag, String value, XmlLayoutInflater o) {

		// Only the custom layout key is reported as handled; its value is used by createView, not
		// here.
		boolean executed = true;

		switch (tag) {
			case(CUSTOM_XML_LAYOUT): break; 

			default: {
				executed = false;
			}
		}
		
		return executed;
	}

	@Override
	public void removeWidget() {

	}

	private View checkCustomLayout() {
		
		// The file may sit in this app's control folder or in the default app's, but this app's
		// control folder must exist in both cases.
		StorageFile root = AppFiles.INSTANCE.getControlFolder();
		
		if (root.exists() && (root.child(this.customXmlLayout).exists() || 
			AppFiles.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).child(customXmlLayout).exists())) {
			
			
			String layoutXml = ResourceManager.getInstance().loadControlLayout(this.customXmlLayout);
			
			if (layoutXml != null) {
				
				ViewUtils2.applyStyleResources(layoutXml);
				
				// The inflater needs a LayoutActivity, so this cast fails for any other context.
				XmlLayoutInflater layoutInflater = new XmlLayoutInflater ((LayoutActivity)context);
				View view = layoutInflater.inflateHierarchy(this.customXmlLayout, layoutXml);
				
				if (view != null) {					
					allIds = layoutInflater.getLocalIds();
					ArrayList<View> views = new ArrayList<View>();										
					
					for (View v : (ArrayList<View>) ViewUtils2.collectAllViews((ViewGroup)view, views)) {
						
						if (v.getTag() != null && StringUtils2.hasMapKey("android:id", v.getTag())) {
														
							// An id written as @+id/etNfcId becomes etNfcId before the lookup.
							String id = StringUtils2.getMapValue("android:id", v.getTag()).replace("@+id/", "");
							
							if (allIds.containsKey(id)) {
																				
								View localView = view.findViewById(allIds.get(id));
								
								if (localView != null) {	
								
									// Views whose ids match none of the three names are ignored; a
									// name absent from the layout leaves its field as it was.
									if (id.equals(EDITTEXT_NFCID)) {
										this.etNfcId = (EditText) localView ;
									}
									else if (id.equals(EDITTEXT_NFC_CONTENT)) {
										this. etNfcContent = (EditText) localView ;
									}
									else if (id.equals(EDITTEXT_NFC_BUTTON)) {
										this.btnNfcDispatch = (Button) localView ;
									}									
								}
							}
						}
						
					}//end for 
					
					return view;
				}
			}
		}
		
		// Null here makes createView show the no-control-XML error dialog.
		return null;
	}
	
	@Override
	public void backLoad() {
		
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	@Override
	public void setGlobalEventHandlerReference(ActionResolver handler) {
		
	}

	@Override
	public void onAllMethodsInvoked(View v) {
		
	}

}
