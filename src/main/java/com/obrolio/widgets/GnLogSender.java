/*
 * Button that builds a support archive on click. It shows a wait toast, zips the app base folder
 * synchronously on the UI thread, adds the system log from the debug folder as an extra entry, and
 * passes the file to `sendEmail`. Both constructors install the click listener at once, and the
 * other lifecycle hooks are empty or return false/null.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.ActionResolver;
import com.obrolio.files.ZipStreams;
import com.obrolio.storage2.AppFiles;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.ToastManager;
import com.obrolio.resources.ResourceManager;
import com.obrolio.utils.BugReportHandler;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Button that zips the app data directory with the system log and opens an email chooser to
 * send it to the support addresses.
 */
public class GnLogSender extends Button implements GnWidgetLifeCycle{

    /**
     * Used both for the toast and for `startActivity` in `sendEmail`.
     */
    private Context context;

    public GnLogSender(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setupWidget();

    }

	public GnLogSender(Context context) {
		super(context);
		this.context = context;
		this.setupWidget();
	}

  @Override
  public void setupWidget() {
        this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				try {
					// The toast is shown only for a live Activity context; any exception is
					// printed, so packaging still proceeds.
					if(context != null && context instanceof Activity){
		    			if(!((Activity)context).isDestroyed()){
				    		ToastManager.show(context, "()", "Please wait packaging all data for send.", Toast.LENGTH_SHORT);
		    			}
		    		}
				} catch (Exception e) {
					e.printStackTrace();
				}
								
				File zipData = ZipStreams.zipDirectory(AppFiles.INSTANCE.getBaseFolder());
				// the system log lies in the debug folder (SystemLogger), outside the packed one
				ZipUtil.addEntry(zipData, "system.log", AppFiles.INSTANCE.getDebugFolder().child("system.log"));
				sendEmail(zipData); 
				
			}
		});
      
    }
  	
  	/**
  	 * Handles no configuration methods.
  	 */
  	@Override
	public boolean invokeObrolioMethod(String name, View widget,
			String methodSignature, String methodValue, XmlLayoutInflater parser) {
		return false;
	}

	@Override
	public void onSetTagComplete(Object tag) {
	}

	@Override
	public void setGlobalEventHandlerReference(ActionResolver glEvHandler) {
	}

	@Override
	public void onAllMethodsInvoked(View gnWidget) {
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
	public void removeWidget() {
	}

	@Override
	public void backLoad() {
	}
	
	/**
	 * `FLAG_ACTIVITY_NEW_TASK` permits starting from a non-Activity context. The read-URI grant
	 * lets the receiving mail app open the shared file.
	 */
	public void sendEmail(File zip) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, ResourceManager.getInstance().getStringForDefaultApp("@string/$emailLogErrorSubject"));
		emailIntent.putExtra(Intent.EXTRA_TEXT, ResourceManager.getInstance().getStringForDefaultApp("@string/$emailLogErrorBody"));		
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, BugReportHandler.supportEmails);
                
        // for zip file:
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        
		// When the zip file does not exist, the chooser still opens, but without an attachment.
		if(zip.exists()){
			uriList.add(ZipStreams.getShareUri(ObrolioLauncherApplication.getInstance().getApplicationContext(), zip));
		}
		
		if (uriList.size() > 0) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, uriList);
        }

        context.startActivity(emailIntent);
        
	}
}
