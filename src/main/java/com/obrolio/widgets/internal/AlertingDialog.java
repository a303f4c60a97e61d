/*
 * Dialog that lists one status row per email address and reuses a single shared instance while the
 * same activity stays current. Callers push progress through setEmailItem, and each call rebuilds
 * the whole table. Once no row is ongoing, the Close button is shown and the title switches to the
 * success message if any row succeeded, otherwise to the fail message. Close dismisses the dialog,
 * clears the shared instance, and runs the optional callback action as a
 * gn:event_afterAlertingDialogClosed node.
 */
package com.obrolio.widgets.internal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.StorageManager;

import java.util.HashMap;

public class AlertingDialog extends Dialog {
	/**
	 * Status codes for setEmailItem; any other value shows no status text and is drawn in white.
	 */
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_FAIL = 1;
	public static final int STATUS_ONGOING = 2;
	private static final String TAG = AlertingDialog.class.getName();
	/**
	 * Shared instance, set by the constructor and cleared by the Close button.
	 */
	private static AlertingDialog alDialog;
	String title = "";
	/**
	 * Defaults to empty, so the title goes blank at completion unless these are set first.
	 */
	String successMessage = "";
	String failMessage = "";
	
	Button btnClose;
	LinearLayout llEmail;
	TableLayout tlEmail;
	
	/**
	 * Keyed by email, so sending the same address again replaces its row. Rows come out in hash
	 * order, not insertion order.
	 */
	HashMap<String,AlertingItem> hmEmail = new HashMap<>();
	
	/**
	 * When null, closing the dialog runs no action.
	 */
	String callBackAction;
	ActionResolver gleHandler;
	View parentView;
	
	/**
	 * Registers itself as the shared instance before building its views; the activity from
	 * StorageManager is cast to Activity.
	 */
	AlertingDialog(){
		super(StorageManager.getInstance().getActivity());
		setOwnerActivity((Activity) StorageManager.getInstance().getActivity());
		AlertingDialog.alDialog = this;
		init();
	}
	
    public static AlertingDialog getInstance()
    {
        // The instance is reused only while its owner is the current activity; otherwise a fresh
        // dialog with no rows is made.
        if (alDialog != null && alDialog.getOwnerActivity() == (Activity)StorageManager.getInstance().getActivity()) {
        	return alDialog;	
        } else {
        	return new AlertingDialog();
        }
    }
    
    private void init(){
    	// Window features must be requested before setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	Rect size = new Rect();
		((Activity)StorageManager.getInstance().getActivity()).getWindow().getDecorView().getWindowVisibleDisplayFrame(size);
		
    	LayoutInflater inflater = (LayoutInflater) StorageManager.getInstance().getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View alProgressDialog = inflater.inflate(R.layout.alerting_dialog, null);
		
		// Minimum size is 90% of the visible frame, e.g. a 1080x1920 frame gives at least
		// 972x1728.
		alProgressDialog.setMinimumWidth((int)(size.width()*0.9f));
		alProgressDialog.setMinimumHeight((int)(size.height()*0.9f));
		
		setContentView(alProgressDialog);
		
		llEmail = findViewById(R.id.llEmail);
		tlEmail = llEmail.findViewById(R.id.tlEmail);
		
		btnClose = findViewById(R.id.btnClose);
		btnClose.setText(ResourceManager.getInstance().getStringForDefaultApp("@string/$alertingDialogClose"));
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The dialog is dismissed only if the activity is still alive, and exceptions
					// are swallowed, so the callback below still runs.
					if(!((Activity)StorageManager.getInstance().getActivity()).isDestroyed()) {
						AlertingDialog.this.dismiss();
					}
				} catch(Exception e) {}
				
				// The next getInstance call then builds a new dialog.
				alDialog = null;
				
				// gleHandler is set together with the action in setCallBackAction and must be
				// non-null once an action exists.
				if (callBackAction != null){
					WidgetDataNode node = new WidgetDataNode();
					node.setName("gn:event_afterAlertingDialogClosed");
					node.setValue(callBackAction);
					gleHandler.runAction(node, parentView);
				}
			}
		});
		((TextView)findViewById(R.id.title)).setText(ResourceManager.getInstance().getStringForDefaultApp("@string/$alertingDialogTitle"));
		((TextView)findViewById(R.id.emailTitle)).setText(ResourceManager.getInstance().getStringForDefaultApp("@string/$alertingDialogEmailTitle"));
		
		// Back and outside touches can't close it; only the Close button can.
		setCancelable(false);
    }
    
    private void setTitle(String title){
    	this.title = title;
    }
    
    /**
     * value and maximum are stored as the row's attempt and maxAttempt.
     */
    public void setEmailItem(String email, int status, int value, int maximum){
    	AlertingItem ai = new AlertingItem(email, status,value, maximum);
    	hmEmail.put(email, ai); 
		refreshAlertingView(tlEmail, hmEmail);
    }
    
    private String getStatus(AlertingItem item) {
    	try {
	    	int status=item.status;
	    	if(status == STATUS_SUCCESS) {
	    		return ResourceManager.getInstance().getStringForDefaultApp("@string/$alertingDialogSuccess");
	    	} else if(status == STATUS_FAIL) {
	    		return ResourceManager.getInstance().getStringForDefaultApp("@string/$alertingDialogFail");
	    	} else if(status==STATUS_ONGOING) {
	   			// The attempt is shown one-based: attempt 0 of 3 reads "1/3".
	   			return ResourceManager.getInstance().getStringForDefaultApp("@string/$alertingDialogAttempt") + " " + (item.attempt+1) + "/" + item.maxAttempt  + " " + ResourceManager.getInstance().getStringForDefaultApp("@string/$alertingDialogInProgress");
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	// Returned for an unknown status or when a string lookup throws.
    	return "";
    }
    
    private void refreshAlertingView(TableLayout ll, HashMap<String,AlertingItem> hmItems){
    	// Old rows are cleared so each update redraws the full map.
    	ll.removeAllViews();
    	
    	for(String key : hmItems.keySet()){
    		AlertingItem item = hmItems.get(key);
    		
    		TableRow rowView = (TableRow) View.inflate(StorageManager.getInstance().getActivity(), R.layout.alerting_dialog_row, null);
    		
    		TextView tvName = rowView.findViewById(R.id.itemName);
    		tvName.setText(key);
    		
    		TextView tvStatus = rowView.findViewById(R.id.itemStatus);
    		tvStatus.setText(getStatus(item));
    		tvStatus.setTextColor(getStatusColor(item));
    		
    		ll.addView(rowView);
    	}
    	
    	// An empty map also counts as done, and it then shows the fail message because no row
    	// succeeded.
    	if(isAlertingDone()){
    		btnClose.setVisibility(View.VISIBLE);
    		if (isSuccess()) 
    			((TextView)findViewById(R.id.title)).setText(successMessage);
    		else
    			((TextView)findViewById(R.id.title)).setText(failMessage);
    	}
    }
    
    private int getStatusColor(AlertingItem item) {
    	switch(item.status) {
	    	case STATUS_SUCCESS:
	    		return Color.GREEN;
	    	case STATUS_FAIL:
	    		return Color.RED;
    	}
    	
    	// Ongoing and unknown statuses stay white.
    	return Color.WHITE;
    }
    
    private boolean isAlertingDone(){
    	for(String key : hmEmail.keySet()){
    		AlertingItem item = hmEmail.get(key);
    		if (item.status == STATUS_ONGOING)
    			return false;
    	}
    	
    	return true;
    }
    
    /**
     * A single successful row is enough for the success message.
     */
    private boolean isSuccess(){
    	for(String key : hmEmail.keySet()){
    		AlertingItem item = hmEmail.get(key);
    		if (item.status == STATUS_SUCCESS)
    			return true;
    	}
    	
    	return false;
    }
    
    public void setSuccessMessage(String message){
    	successMessage = message;
    }
    
    public void setFailMessage(String message){
    	failMessage = message;
    }
    
    /**
     * All three values are stored together for the Close handler.
     */
    public void setCallBackAction(ActionResolver gleHandler, View parentView, String callBackAction) {
    	this.callBackAction = callBackAction;
    	this.gleHandler = gleHandler;
    	this.parentView = parentView;
	}
    
    /**
     * State of one row; attempt is zero-based and is compared with maxAttempt only for display.
     */
    class AlertingItem{
    	String name;
    	int status;
    	int attempt;
    	int maxAttempt;
    	
    	AlertingItem (String name, int status, int attempt, int maxAttempt){
    		this.name = name;
    		this.status = status;
    		this.attempt = attempt;
    		this.maxAttempt = maxAttempt;
    	}
    }   
}
