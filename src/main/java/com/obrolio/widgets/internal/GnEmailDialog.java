/*
 * Shows a dialog for editing a list of name and email pairs held in a DtEmail. The constructor
 * builds the view once, preferring an XML layout loaded from the app's control folder and falling
 * back to the packaged resource layout, then wires the buttons and fields. Tapping a row copies
 * its entry into the two fields and records its index in lastClickedLocation, which the edit and
 * remove actions then use, while add appends a new entry. EmailsAdapter renders rows from the same
 * list. Closing by button or back reports the list to the registered listener. The add and edit
 * handlers dereference glEvHandler, emails and emailsAdapter, so setGlEvHandler and setEmails are
 * expected before them.
 */
package com.obrolio.widgets.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage2.AppFiles;
import com.obrolio.files.StorageFile;
import com.obrolio.resources.ResourceManager;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.widgets.GnEditText;
import com.obrolio.layout.XmlLayoutInflater;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GnEmailDialog extends Dialog {
	
	int						orientation;
	
	LayoutActivity					context;
	
	EditText 				etEmailName;
	
	EditText 				etEmail;
	
	Button 					btnEmailAdd;
	
	Button 					btnEmailEdit;
	
	Button 					btnEmailClose;
	
	Button					btnEmailRemove;
	
	ListView 				lstEmailsList;
	
	/**
	 * The list shared by the adapter and all handlers; it is null until setEmails.
	 */
	DtEmail 				emails;
	

	EmailsAdapter 			emailsAdapter;	
	
	/**
	 * Index of the last tapped row, or -1 when none is selected; edit and remove do nothing while
	 * it is -1, and only deleteRow resets it.
	 */
	private int 			lastClickedLocation = -1;
	
	private ActionResolver 				glEvHandler;
	
	/**
	 * Inflater reused by the adapter for every row; its id table after each row inflate is
	 * appended to allIds.
	 */
	XmlLayoutInflater parser;

	/**
	 * One id table per inflated row view; getViewById searches them in order to turn a layout id
	 * name into a runtime view id.
	 */
	List<Hashtable<String, Integer>> allIds = new ArrayList<Hashtable<String,Integer>>();
	
	/// custom xml layout files ///////
	
	private static final String EMAIL_REMOVE = "btnEmailDialogRemove";
	/**
	 * View id names matched in checkCustomLayout against each view's "android:id" tag value with
	 * "@+id/" stripped.
	 */
	private static final String EMAIL_EDIT = "btnEmailDialogEdit";
	private static final String EMAIL_ADD = "btnEmailDialogAdd";
	private static final String EMAIL_CLOSE = "btnEmailDialogClose";
	private static final String EMAIL_LIST = "lstEmailDialogAddresses";
	private static final String EMAIL_NAME = "etEmailDialogName";	

	private static final String EMAIL_ADDRESS = "etEmailDialogAddress";
	
	////////////////////////////////////
	
	private static final String XML_ROW_DEFINITION = "dialog_en_email_row.xml";
	
	/**
	 * Receives the current list when the dialog is closed by button or back.
	 */
	OnEmailDialogEventListener onEmailDialogListener;
	
	/**
	 * The context is cast to LayoutActivity, so any other context type throws ClassCastException;
	 * the view is built immediately.
	 */
	public GnEmailDialog(Context context, int orientation) {
		super(context);		
		this.context = (LayoutActivity) context;
		this.orientation = orientation;
		createView();
	}
	
	/**
	 * Creates a fresh adapter each call; it is attached only if a list view was found, which a
	 * custom layout may lack.
	 */
	public void setEmails(DtEmail email) {
		emailsAdapter =  new EmailsAdapter();
		emails = email;
		if (lstEmailsList != null) {
			lstEmailsList.setAdapter(emailsAdapter);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void createView() {			
		
		// remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
		// The no-title request above must come before either setContentView call, because Android
		// rejects window features once content is set.
		parser = new XmlLayoutInflater(context);
		View view = checkCustomLayout();
		
		// Null means no usable custom layout, so the fields are looked up in the packaged layout
		// instead.
		if (view == null) {
			setContentView(R.layout.widget_en_email_dialog);
			etEmailName = getEditTextFromWidget(findViewById(R.id.etEmailDialogName));
			etEmail = getEditTextFromWidget(findViewById(R.id.etEmailDialogAddress));
			btnEmailClose = (Button) findViewById(R.id.btnEmailDialogClose);
			btnEmailAdd = (Button) findViewById(R.id.btnEmailDialogAdd);
			btnEmailEdit = (Button) findViewById(R.id.btnEmailDialogEdit);
			btnEmailRemove = (Button) findViewById(R.id.btnEmailDialogRemove);
			lstEmailsList = (ListView) findViewById(R.id.lstEmailDialogAddresses);
		} else {
			setContentView(view);
		}
		
		// Close and remove are optional in a custom layout, but add and edit are wired without a
		// check, so any layout needs both.
		if (btnEmailClose != null) {
			btnEmailClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyOnEmailDialogEventListenerClose();
					try {
						// The listener is notified first; dismissal happens only while the current
						// activity is alive, and any exception here leaves the dialog showing.
						Activity acti = (Activity) StorageManager.getInstance().getCurrentActivity();					
						if (!acti.isDestroyed()) {
							dismiss();
						}
					} catch (Exception e) {
						
					}
				}
			});
		}
		
		btnEmailAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				
				// When validation returns false, nothing is added and the fields keep their text.
				boolean proceed = glEvHandler.getActionHandlers().validate(btnEmailAdd, "");

				if (proceed) {
					EmailAddress email = new EmailAddress();
					
					email.setName(GnEmailDialog.this.etEmailName.getText().toString());
					
					email.setEmail(GnEmailDialog.this.etEmail.getText().toString());
					
					emails.getEmails().add(email);
					
					etEmailName.setText("");
					etEmail.setText("");
					
					clearErrorBoxes();
				
					emailsAdapter.notifyDataSetChanged();
				}
			
			}
		});
				
		btnEmailEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				boolean proceed = glEvHandler.getActionHandlers().validate(btnEmailEdit, "");

				
				// Edits the selected entry in place with the field text; the selection index is
				// kept, so a later edit targets the same row.
				if (proceed && lastClickedLocation != -1) {
					EmailAddress email =  emails.getEmails().get(lastClickedLocation);				

					email.setName(GnEmailDialog.this.etEmailName.getText().toString());
					
					email.setEmail(GnEmailDialog.this.etEmail.getText().toString());

					etEmailName.setText("");
					etEmail.setText("");
					
					clearErrorBoxes();

					emails.getEmails().set(lastClickedLocation, email);
								
					emailsAdapter.notifyDataSetChanged();
				}
			}
		});
		
		if (btnEmailRemove != null) {
			btnEmailRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {				

					
					deleteRow();
										
				}
			});
		}
		
		// Both fields trim surrounding whitespace when they lose focus.
		if (etEmail != null) {
			etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) { 
					if (hasFocus == false) { 
						etEmail.setText(etEmail.getText().toString().trim());
					}
				}
			});
		}
		
		if (etEmailName != null) {
			etEmailName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) { 
					if (hasFocus == false) { 
						etEmailName.setText(etEmailName.getText().toString().trim());
					}
				}
			});
		}

	}
	
	/**
	 * Removing shifts later entries down, e.g. in a list of 3 with index 1 selected, the old index
	 * 2 becomes 1 and the selection returns to -1.
	 */
	private void deleteRow() {
		if (lastClickedLocation != -1) {
			emails.getEmails().remove(lastClickedLocation);
			
			lastClickedLocation = -1;
			
			etEmailName.setText("");
			etEmail.setText("");
			
			clearErrorBoxes();
								
			emailsAdapter.notifyDataSetChanged();
		}	
	}
	
	/**
	 * Clears any error shown on the two fields.
	 */
	private void clearErrorBoxes() {
		etEmailName.setError(null);				
		etEmail.setError(null);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		
		super.setContentView(layoutResID);
		
	}
	
	public void setGlEvHandler(ActionResolver glEvHandler) {
		this.glEvHandler = glEvHandler;
	}
	
	/**
	 * Proceeds if dialog_en_email.xml exists in the current app's control folder or in the
	 * "$defaultApp" one, then loads, styles and inflates it and binds fields by id name. It
	 * returns the root, or null if any step finds nothing, and fields absent from the layout stay
	 * null.
	 */
	private View checkCustomLayout() {
		StorageFile appSrc = AppFiles.INSTANCE.getControlFolder();

		if (appSrc.exists()) {
			StorageFile file = appSrc.child("dialog_en_email.xml");
			if (file.exists() || AppFiles.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).child("dialog_en_email.xml").exists()) {
				String xml = ResourceManager.getInstance().loadControlLayout("dialog_en_email.xml");
				
				if (xml != null) {
					ViewUtils2.applyStyleResources(xml);
					// This local inflater shadows the field, so its id table serves only this
					// lookup; rows use the field.
					XmlLayoutInflater parser = new XmlLayoutInflater(context);
					View view = parser.inflateHierarchy("dialog_en_email.xml", xml);
					if (view != null) {
						
						Hashtable<String, Integer> ids = parser.getLocalIds(); 
						ArrayList<View> res = new ArrayList<View>();
						
						// The inflated root is cast to ViewGroup, so a layout whose root is a
						// single plain view throws ClassCastException.
						ArrayList<View> allViews = (ArrayList<View>) ViewUtils2.collectAllViews((ViewGroup) view, res);
						
						for (View v : allViews) { 
							// For example, a tag holding android:id "@+id/btnEmailDialogAdd"
							// yields "btnEmailDialogAdd", whose id from the table locates the view
							// that becomes btnEmailAdd.
							if (v.getTag() != null && StringUtils2.hasMapKey("android:id", v.getTag())) {
								String value = StringUtils2.getMapValue("android:id", v.getTag()).replace("@+id/",  ""); 
								if (ids.containsKey(value)) {
									View view2 = view.findViewById(ids.get(value));
									if (view2 != null) {
										if (value.equals(EMAIL_CLOSE)) {
											btnEmailClose = (Button) view2;
										} else 
										if (value.equals(EMAIL_ADD)) {
											btnEmailAdd = (Button) view2;
										} else
										if (value.equals(EMAIL_EDIT)) {
											btnEmailEdit = (Button) view2;
										} else
										if (value.equals(EMAIL_REMOVE)) {
											btnEmailRemove = (Button) view2;
										} else
										if (value.equals(EMAIL_LIST)) {
											lstEmailsList = (ListView) view2;
										} else 
										if (value.equals(EMAIL_NAME)) {
											etEmailName = getEditTextFromWidget(view2);
										} else
										if (value.equals(EMAIL_ADDRESS)) {
											etEmail = getEditTextFromWidget(view2);
											// Only the address field's GnEditText gets
											// setupWidget; the name field is used as it is.
											if (view2 instanceof GnEditText) {
												((GnEditText) view2).setupWidget();
											}
										}	
									}
								}
								
							}
						}
						
						return view;
					}
				}
			}
		}

		return null;
	}
	
	
	/**
	 * Any view that is not an EditText is cast to GnEditText, so other view types throw
	 * ClassCastException.
	 */
	private EditText getEditTextFromWidget(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		} else {
			GnEditText gneditText = (GnEditText) view;
			return gneditText.getEditText();
		}
	}
	
	
	class EmailsAdapter extends BaseAdapter {
		
		
		@Override
		public int getCount() {
			// Reports no rows until setEmails supplies a list.
			if (emails != null) {
				return emails.getEmails().size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int pos) {
			if (emails != null) {
				return emails.getEmails().get(pos);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int pos) {
			// Every row reports id 0.
			return 0;
		}


		@Override
		public View getView(final int pos, View view_, ViewGroup parent) {
			View view = view_;
			
			// New row views are inflated from the row XML, and each inflate appends another id
			// table; recycled views have their texts blanked before rebinding.
			if (view_ == null) {										
				view = ViewUtils2.inflateLayout(parser, "", XML_ROW_DEFINITION, parent);
				// The inflated params are replaced with AbsListView params of the same size, the
				// type a ListView child needs.
				view.setLayoutParams(new AbsListView.LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height));
				allIds.add(GnEmailDialog.this.parser.getLocalIds());
			} else {
				TextView tvName = (TextView) findExternalViewById(parser, view, "etEmailRowName");
				tvName.setText("");
				TextView tvAddress = (TextView) findExternalViewById(parser, view, "etEmailRowAddress"); 
				tvAddress.setText("");
			}
			LinearLayout etRow = (LinearLayout) findExternalViewById(parser, view, "etEmailRow");
			
			// The click listener is set again on every bind so a recycled view reports its current
			// position.
			etRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					emailRowClickEventActions(pos);
				}
			});
				
			
			TextView tvName = (TextView) findExternalViewById(parser, view, "etEmailRowName");
			TextView tvAddress = (TextView) findExternalViewById(parser, view, "etEmailRowAddress"); 
			
			// The delete control is optional; pressing it selects this position and removes it at
			// once.
			View deleteRow = findExternalViewById(parser, view, "deleteRow");
			
			if (deleteRow != null) {
				deleteRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						lastClickedLocation = pos;						
						deleteRow();
						
					}
				});
			}

			tvName.setText( emails.getEmails().get(pos).getName());
			tvAddress.setText( emails.getEmails().get(pos).getEmail());

			return view;
		}
		
		/**
		 * Selecting a row loads its entry into the fields for a following edit or remove.
		 */
		private void emailRowClickEventActions(int pos) {
			lastClickedLocation = pos;
			etEmailName.setText( emails.getEmails().get(pos).getName());
			etEmail.setText( emails.getEmails().get(pos).getEmail());
		}
		
		/**
		 * Walks every view under externalView and returns the first whose tag id name equals
		 * findName and resolves through getViewById; otherwise it returns null.
		 */
		private View findExternalViewById(XmlLayoutInflater parser, View externalView, String findName) {
			ArrayList<View> res = new ArrayList<View>();
			
			ArrayList<View> allViews = (ArrayList<View>) ViewUtils2.collectAllViews((ViewGroup) externalView, res);
			
			for (View v : allViews) { 
				if (v.getTag() != null && StringUtils2.hasMapKey("android:id", v.getTag())) {
					String value = StringUtils2.getMapValue("android:id", v.getTag()).replace("@+id/",  ""); 
					
						View view2 = getViewById(value, externalView);
						if (view2 != null) {
							if (value.equals(findName)) {
								return view2;
							}
						}						
					
					
				}
			}
			
			return null;
		}
		
		/**
		 * Tables are tried in insertion order, and the first one holding the name and resolving to
		 * a view inside externalView wins; otherwise null.
		 */
		private View getViewById(String viewName, View externalView) {
			View view = null;
			for (Hashtable<String, Integer> ids : allIds) {
				if (ids.containsKey(viewName)) {				
					view = externalView.findViewById(ids.get(viewName));
					if (view != null) {
						return view;
					}
				}					
				
			}
			return view;
		}
	}
	
	public interface OnEmailDialogEventListener{
		public void onDialogClosed(DtEmail emails);
	}
	
	public void setOnEmailDialogEventListener(OnEmailDialogEventListener listener){
		onEmailDialogListener = listener;
	}
	
	/**
	 * Passes the current list, which is null if setEmails was never called.
	 */
	public void notifyOnEmailDialogEventListenerClose(){
		if (onEmailDialogListener != null) {
			onEmailDialogListener.onDialogClosed(emails);
		}
	}
	

	
	/**
	 * Notifies before the default back handling dismisses the dialog.
	 */
	@Override
	public void onBackPressed() {
		notifyOnEmailDialogEventListenerClose();
		super.onBackPressed();
	}
	
}
