/*
 * Shows a dialog for editing a list of phone numbers, each with a name, a number and an info text,
 * and hands the list to a close listener. The constructor builds the view: a custom XML layout
 * from the app's layout folder if one exists, otherwise the bundled layout resource. Add, Edit and
 * Remove change the list that setPhoneNumbers supplied, in place. Clicking a row stores its index
 * in lastClickedLocation and fills the inputs; Edit and Remove then act on that index. Call
 * setGlEvHandler and setPhoneNumbers before the user can press Add or Edit, because both handlers
 * use those fields without a null check.
 */
package com.obrolio.widgets.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.widgets.GnEditText;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GnPhoneNumberDialog extends Dialog {

    //Layout constants
    private static final String XML_ROW_DEFINITION          = "dialog_en_phonenumber_row.xml";

    /**
     * View ids that checkCustomLayout matches, after the "@+id/" prefix is stripped, to bind
     * widgets of a custom layout to the fields below.
     */
    private static final String PHONE_EDIT = "btnPhoneNumberDialogEdit";
    private static final String PHONE_INFO = "etPhoneNumberDialogInfo";
    private static final String PHONE_ADD = "btnPhoneNumberDialogAdd";
    private static final String PHONE_LIST = "lstPhoneNumberDialogNumbers";
    private static final String PHONE_CLOSE = "btnPhoneNumberDialogClose";
    private static final String PHONE_REMOVE = "btnPhoneNumberDialogRemove";
    private static final String PHONE_NAME = "etPhoneNumberDialogName";
    private static final String PHONE_NUMBER = "etPhoneNumberDialogNumber";

    ListView lstPhoneNumbersList;

    /**
     * Index into phoneNumbers of the row last clicked, or -1 when no row is selected; only Remove
     * resets it.
     */
    private int lastClickedLocation = -1;

    /**
     * Read only in getView, so it affects rows bound after it is set.
     */
    private boolean displayCallButton = false;

    /**
     * Read in getView: while true, newly bound rows get no click listener, so no row can be
     * selected.
     */
    private boolean readOnlyDialog = false;

	Button btnPhoneAdd;
	Button btnPhoneClose;
	Button btnPhoneRemove;
	GnEditText etPhoneName;
	GnEditText etPhoneNumber;
	Button btnPhoneEdit;
	GnEditText etPhoneInfo;
	
	private ActionResolver glEvHandler;
	
	PhoneNumbersAdapter phoneNumbersAdapter;
	
	/**
	 * One id map per row layout inflated in getView, used by getViewById to find a row's child
	 * views; it grows with each new row view, not with each getView call.
	 */
	List<Hashtable<String, Integer>> allIds = new ArrayList<Hashtable<String,Integer>>();

	LayoutActivity context;
	
	/**
	 * Shared by every row inflation, so getLocalIds is read right after each inflation, before the
	 * next one changes it.
	 */
	XmlLayoutInflater parser;
	
	
	/** FIELDS to hold Phone Numbers **/
	List<PhoneNumber> phoneNumbers;
	
	
	/**
	 * Receives phoneNumbers when the dialog is closed with the Close button or the back key.
	 */
	OnPhoneNumberDialogEventListener onPhoneNumberDialogListener;
	
	public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {

		// The list reference is stored, not copied, so Add, Edit and Remove change the caller's
		// list. Before this method is called, the adapter field is still null.
		phoneNumbersAdapter = new PhoneNumbersAdapter();

        this.phoneNumbers = phoneNumbers;

		// The list view is null only if a custom layout did not declare
		// lstPhoneNumberDialogNumbers.
		if (lstPhoneNumbersList != null) {
			lstPhoneNumbersList.setAdapter(phoneNumbersAdapter);
		}

	}

    int orientation;
	
    public GnPhoneNumberDialog(Context context, int orientation) {
        
       super(context);

       this.context = (LayoutActivity) context;
       this.orientation = orientation;

       createView();
    }

	/**
	 * Runs once, from the constructor, so every widget field is set before any public setter can
	 * be called.
	 */
	private void createView() {

        // Must run before setContentView, because a window feature cannot be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        parser = new XmlLayoutInflater(context);
		
		View v = checkCustomLayout();
		
		// A null result means no usable custom layout was found. The bundled layout is then used,
		// and its plain EditTexts are wrapped in GnEditText so both paths expose the same field
		// types.
		if (v == null) {
			
			setContentView(R.layout.widget_en_phonenumber_dialog);
			
			etPhoneName = new GnEditText(StorageManager.getInstance().getContext(), 0);
			etPhoneName.setEditText(((EditText) findViewById(R.id.etPhoneNumberDialogName)));

			etPhoneNumber = new GnEditText(StorageManager.getInstance().getContext(), 0);
			etPhoneNumber.setEditText(((EditText) findViewById(R.id.etPhoneNumberDialogNumber)));
			
			etPhoneInfo = new GnEditText(StorageManager.getInstance().getContext(), 0);
			etPhoneInfo.setEditText(((EditText) findViewById(R.id.etPhoneNumberDialogInfo)));

			btnPhoneClose = (Button) findViewById(R.id.btnPhoneNumberDialogClose);
			btnPhoneAdd = (Button) findViewById(R.id.btnPhoneNumberDialogAdd);
			btnPhoneEdit = (Button) findViewById(R.id.btnPhoneNumberDialogEdit);
			btnPhoneRemove = (Button) findViewById(R.id.btnPhoneNumberDialogRemove);
			lstPhoneNumbersList = (ListView) findViewById(R.id.lstPhoneNumberDialogNumbers);
		}
		else
		{
			setContentView(v);
		}
		
		// These four buttons get listeners without null checks, so a custom layout must provide
		// all of them.
		btnPhoneClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is notified before dismissal, so it gets the list even when dismiss
				// is skipped.
				notifyOnPhoneNumberDialogEventListenerClose();

				try {
                    // Dismisses only while the activity from StorageManager is alive. Any
                    // exception, including a failed cast to Activity, is swallowed, and the dialog
                    // then stays open.
                    if (!((Activity) StorageManager.getInstance().getContext()).isDestroyed())
                        dismiss();
                } catch (Exception e) {
                    // do nothing
                }
			}
		});
		
		btnPhoneAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The action handler can veto the add by returning false; nothing is changed then.
				if (glEvHandler.getActionHandlers().handleEvent(btnPhoneAdd, "")) {

					PhoneNumber pNumber = new PhoneNumber();

					pNumber.setName(etPhoneName.getText().toString());
					pNumber.setInfo(etPhoneInfo.getText().toString());

                    String originalNumber = etPhoneNumber.getText().toString();

					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

					// Parse the number, using Germany as the default region.
					Phonenumber.PhoneNumber numberProto = null;
					try {
						numberProto = phoneUtil.parse(originalNumber, "DE");
					} catch (NumberParseException e) {
						e.printStackTrace();
					}

					if (numberProto == null) {
						DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPhoneNumberRequired"));
					}

					try {

                        // The number is stored in the format the user typed. Input starting with
                        // "+" is saved in international format, anything else in national format
                        // for the default region.
                        if (originalNumber.startsWith("+")) {
                            // save in international format
                            String formattedPhoneNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                            pNumber.setPhoneNumber(formattedPhoneNumber);
                        } else {
                            // save in national format
                            String formattedPhoneNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                            pNumber.setPhoneNumber(formattedPhoneNumber);
                        }

					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					// The new entry is appended at the end, so earlier row indices, including
					// lastClickedLocation, stay valid.
					phoneNumbers.add(pNumber);

					etPhoneName.getEditText().setText("");
					etPhoneInfo.getEditText().setText("");
					etPhoneNumber.getEditText().setText("");
					
					clearErrorBoxes();

					phoneNumbersAdapter.notifyDataSetChanged();

                }
			}
			
		});
		
		btnPhoneEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (glEvHandler.getActionHandlers().handleEvent(btnPhoneEdit, "")) {
					// Nothing happens unless the list is non-empty and a row was clicked since the
					// last Remove.
					if (phoneNumbers.size() != 0) {
						if (lastClickedLocation != -1) {
							// The stored PhoneNumber is changed in place, so the row shows the new
							// values as soon as the adapter refreshes.
							PhoneNumber pNumber = phoneNumbers.get(lastClickedLocation);

							pNumber.setName(etPhoneName.getText().toString());
							pNumber.setInfo(etPhoneInfo.getText().toString());
							String originalNumber = etPhoneNumber.getText().toString();

                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

							// Parse the number, using Germany as the default region.
							Phonenumber.PhoneNumber numberProto = null;
							try {
								numberProto = phoneUtil.parse(originalNumber, "DE");
							} catch (NumberParseException e) {
								e.printStackTrace();
							}

							// Unlike Add, an unparsable number stops Edit before the inputs are
							// cleared.
							if (numberProto == null) {
								DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPhoneNumberRequired"));
								return;
							}

							if (originalNumber.startsWith("+")) {
								// save in international format
                                String formattedPhoneNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                                pNumber.setPhoneNumber(formattedPhoneNumber);
                            } else {
								// save in national format
                                String formattedPhoneNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                                pNumber.setPhoneNumber(formattedPhoneNumber);
                            }

							etPhoneName.getEditText().setText("");
							etPhoneInfo.getEditText().setText("");
							etPhoneNumber.getEditText().setText("");
							clearErrorBoxes();

							phoneNumbers.set(lastClickedLocation, pNumber);
							
							phoneNumbersAdapter.notifyDataSetChanged();
						} 
					}
				}
			}
		});

		// Remove does not consult the action handler, unlike Add and Edit.
		btnPhoneRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (lastClickedLocation != -1) {
					
					// Removing shifts later rows down by one, so the selection is cleared rather
					// than left pointing at a different entry.
					phoneNumbers.remove(lastClickedLocation);
					
					lastClickedLocation = -1;
					
					etPhoneName.getEditText().setText("");
					etPhoneInfo.getEditText().setText("");
					etPhoneNumber.getEditText().setText("");
					
					clearErrorBoxes();
					
					phoneNumbersAdapter.notifyDataSetChanged();
				}	
			}
		});

		// The null checks cover custom layouts without these fields. Each input's text is trimmed
		// when it loses focus, for example "  Anna " becomes "Anna".
		if (etPhoneName != null) {
            etPhoneName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        etPhoneName.getEditText().setText(etPhoneName.getText().toString().trim());
                    }
                }
            });
        }

		if (etPhoneInfo != null) {
            etPhoneInfo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        etPhoneInfo.getEditText().setText(etPhoneInfo.getText().toString().trim());
                    }
                }
            });
        }

		if (etPhoneNumber != null) {
            etPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        etPhoneNumber.getEditText().setText(etPhoneNumber.getText().toString().trim());
                    }
                }
            });
        }
	}


	/**
	 * Clears validation errors on the three inputs after a successful Add, Edit or Remove.
	 */
	private void clearErrorBoxes() {
		etPhoneName.getEditText().setError(null);
		etPhoneInfo.getEditText().setError(null);
		etPhoneNumber.getEditText().setError(null);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	};
	
	public void setGlEvHandler(ActionResolver ev) {
		glEvHandler = ev;
	}
	
	/**
	 * Returns the inflated custom layout, with the widget fields bound as a side effect, or null
	 * so createView falls back to the bundled layout.
	 */
	private View checkCustomLayout() {
		
		StorageFile menFolder = AppFiles.INSTANCE.getLayoutFolder();
		
		
		// A custom dialog_en_phonenumber.xml in the app's layout folder or the default app's
		// folder triggers loading. It is only considered when the current app's layout folder
		// exists.
		if (menFolder.exists()) {
			
			// if a custom layout exists for the app or the default app, use it
			if(menFolder.child("dialog_en_phonenumber.xml").exists() || AppFiles.INSTANCE.getLayoutFolder(new ObrolioApp("$defaultApp")).child("dialog_en_phonenumber.xml").exists())
			{
				String layout = ResourceManager.getInstance().loadControlLayout("dialog_en_phonenumber.xml");
				if (layout != null) {
				
					ViewUtils2.applyStyleResources(layout);
                    XmlLayoutInflater tempParser = new XmlLayoutInflater(context);
					
					View v = tempParser.inflateHierarchy("dialog_en_phonenumber.xml", layout);


	                
	                if (v != null) {
												
						Hashtable<String, Integer> idCache = tempParser.getLocalIds();
						
						Integer resourceId = null;
						View curV = null;
						String id = null;
						
						
						// Each view that has an "android:id" key in its tag is resolved through
						// the inflater's id cache. For example, "@+id/btnPhoneNumberDialogAdd"
						// becomes btnPhoneNumberDialogAdd, which matches PHONE_ADD and is assigned
						// to btnPhoneAdd.
						ArrayList<View> menuViews = (ArrayList<View>) ViewUtils2.collectAllViews((ViewGroup) v, new ArrayList<View>());
						
						for (View cv : menuViews) {
							
							if(cv.getTag() == null) continue;													
									
							if (!StringUtils2.hasMapKey("android:id", cv.getTag()))
								continue;
							else
								id = StringUtils2.getMapValue("android:id", cv.getTag()).replace("@+id/", "");
							
							
							if (idCache.containsKey(id))
								resourceId = idCache.get(id);
							else continue;
							
							curV = v.findViewById(resourceId);
							if (curV == null) continue;



							if (id.equals(PHONE_CLOSE)) {
								btnPhoneClose = (Button) curV;

							} else if (id.equals(PHONE_ADD)) {
								btnPhoneAdd = (Button) curV;

							} else if (id.equals(PHONE_EDIT)) {
								btnPhoneEdit = (Button) curV;

							} else if (id.equals(PHONE_REMOVE)) {
								btnPhoneRemove = (Button) curV;

							} else if (id.equals(PHONE_LIST)) {
								lstPhoneNumbersList = (ListView) curV;

							} else if (id.equals(PHONE_NAME)) {
								// The custom inflater is expected to create GnEditText widgets
								// here, so these casts fail if a plain EditText carries one of
								// these ids.
								etPhoneName = (GnEditText) curV;

							} else if (id.equals(PHONE_INFO)) {
								etPhoneInfo = (GnEditText) curV;

							} else if (id.equals(PHONE_NUMBER)) {
								etPhoneNumber = (GnEditText) curV;
								// Only the number field gets setupWidget in the custom path.
								etPhoneNumber.setupWidget();
							}
						}
						
						return v;
					}
				}
			}
		}
		return null;
		
	}
	
	private EditText getEditTextFromWidget(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		else return ((GnEditText)v).getEditText();
	}
	
	public void setOnPhoneNumberDialogEventListener(OnPhoneNumberDialogEventListener listener) {
		onPhoneNumberDialogListener = listener;
	}
	
	/**
	 * Does nothing when no listener is set. The list is passed even if it is still null.
	 */
	public void notifyOnPhoneNumberDialogEventListenerClose() {
		if (onPhoneNumberDialogListener != null) {
			onPhoneNumberDialogListener.onDialogClosed(phoneNumbers);
		}
	}
	
	/**
	 * Row views come from the XML row template; their child views are found through the tag-based
	 * id lookup below, not through resource ids.
	 */
	class PhoneNumbersAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list shows as an empty list rather than throwing.
			if (phoneNumbers != null)
				return phoneNumbers.size();
			else return 0;
		}

		@Override
		public Object getItem(int position) {
			if (phoneNumbers != null)
				return phoneNumbers.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int pos, View anotherView, ViewGroup arg2) {
			View curView = anotherView;
			// A recycled row keeps its old texts, so they are cleared before being filled again.
			if (curView == null) {
				
				// inflate the layout for the list row of controls
				curView = ViewUtils2.inflateLayout(parser, "", XML_ROW_DEFINITION, arg2);
				// Rebuilds the layout params as AbsListView.LayoutParams with the same width and
				// height, because a ListView requires that type for its children.
				curView.setLayoutParams(new AbsListView.LayoutParams(curView.getLayoutParams().width, curView.getLayoutParams().height));
				
				// remember all IDs in the the current row		
				allIds.add(parser.getLocalIds());
				
			} else {
				((TextView) findExternalViewById(parser, curView, "etPhoneRowName"))
					.setText("");
				((TextView) findExternalViewById(parser, curView, "etPhoneRowInfo"))
					.setText("");
				((TextView) findExternalViewById(parser, curView, "etPhoneRowNumber"))
					.setText("");	
			}

			LinearLayout row = (LinearLayout) findExternalViewById(parser, curView, "etPhoneNumberRow");

			if (!readOnlyDialog) {
				// A new listener replaces the old one on each bind, so a recycled row reports its
				// current position, not the position it was first built for.
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						lastClickedLocation = pos;

						// Reads the entry when the row is clicked, so it shows the current values.
						etPhoneName.getEditText().setText(phoneNumbers.get(pos).getName());
						etPhoneInfo.getEditText().setText(phoneNumbers.get(pos).getInfo());
						etPhoneNumber.getEditText().setText(phoneNumbers.get(pos).getPhoneNumber());

					}
				});
			}


				TextView row_etPhoneRowName = (TextView) findExternalViewById(parser, curView, "etPhoneRowName");
			TextView row_etPhoneRowInfo = (TextView) findExternalViewById(parser, curView, "etPhoneRowInfo");
			final TextView row_etPhoneRowNumber = (TextView) findExternalViewById(parser, curView, "etPhoneRowNumber");
			
			row_etPhoneRowName.setText(phoneNumbers.get(pos).getName());			
			row_etPhoneRowInfo.setText(phoneNumbers.get(pos).getInfo());
			row_etPhoneRowNumber.setText(phoneNumbers.get(pos).getPhoneNumber());

			
			// The call button is only made visible here, so rows rely on the template's own
			// visibility when the flag is off.
			if (displayCallButton) {
				
				Button row_etPhoneRowCall = (Button) findExternalViewById(parser, curView, "etPhoneRowCall");
				row_etPhoneRowCall.setVisibility(View.VISIBLE);
				
				// Dials the number shown in the row, read at click time, as a tel URI with
				// ACTION_CALL.
				row_etPhoneRowCall.setOnClickListener(v -> {
					Intent intent = new Intent(Intent.ACTION_CALL,
							Uri.fromParts("tel", row_etPhoneRowNumber.getText().toString(), null));
					context.startActivity(intent);
				});
				
			}
			
			return curView;
		}

		/**
		 * Find a certain View in an external layout ("template") within the parentView, for example a certain EditText
		 * @param parser         the layout parser (not used)
		 * @param parentView     the parent view holding the template
		 * @param convertViewId  the id in the view to be searched for
		 * @return               the found view, or null
		 */
		private View findExternalViewById(XmlLayoutInflater parser, View parentView, String convertViewId) {

			// Walks every descendant of parentView and returns the first view whose tag id equals
			// convertViewId and that getViewById can resolve under parentView.
			ArrayList<View> menuViews = (ArrayList<View>) ViewUtils2.collectAllViews((ViewGroup) parentView, new ArrayList<View>());
			View curV = null;
			
			for (View cv : menuViews) {
				
				if (cv.getTag() == null)
					continue;															
				
				String id;
				if (!StringUtils2.hasMapKey("android:id", cv.getTag()))
					continue;
				else
					id = StringUtils2.getMapValue("android:id", cv.getTag()).replace("@+id/", "");
				
				curV = getViewById(id, parentView);
				
				if (curV != null) {

					// found a view here
					if (id.equals(convertViewId)) {
						return curV;
					}
					
				} else continue;
				
			}
	
			return null;
		}
		

		/**
		 * Find the view for a given view ID within parentView, searching all known ID maps (all previously inflated row layouts)
		 */
		private View getViewById(String viewId, View parentView) {
			
			View v = null;
			
			// Maps are tried in inflation order, and the first map whose id resolves to a view
			// inside parentView wins. This works for a row inflated in any earlier getView call.
			for (Hashtable<String, Integer> idMap : allIds) {

				if (idMap.containsKey(viewId))
					v = parentView.findViewById(idMap.get(viewId));
				else continue;
				
				if (v != null) {
					break;
				}

			}
			
			return v;
		}
		
	}
	
	/**
	 * Called with the dialog's current list of numbers each time it is closed with Close or Back.
	 */
	public static interface OnPhoneNumberDialogEventListener
	{
		public void onDialogClosed(List<PhoneNumber> phoneNumbers);
	}
	
	@Override
	public void onBackPressed() {
		// The listener is notified before the default back handling dismisses the dialog.
		notifyOnPhoneNumberDialogEventListenerClose();
		super.onBackPressed();
	}

	public void setDisplayCallButton(boolean displayCallButton) {
		this.displayCallButton = displayCallButton;
	}

	public void setReadOnlyDialog(boolean readOnlyDialog) {
		this.readOnlyDialog = readOnlyDialog;

		// Only hides the inputs and editing buttons, and passing false does not show them again.
		// Rows already bound keep their click listeners until getView binds them again.
		if (readOnlyDialog) {
			etPhoneName.setVisibility(View.GONE);
			etPhoneNumber.setVisibility(View.GONE);
			etPhoneInfo.setVisibility(View.GONE);
			btnPhoneAdd.setVisibility(View.GONE);
			btnPhoneEdit.setVisibility(View.GONE);
			btnPhoneRemove.setVisibility(View.GONE);
		}
	}
}
