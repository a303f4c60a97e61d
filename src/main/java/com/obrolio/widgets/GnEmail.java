/*
 * Compound widget that keeps a DtEmail list, shows it as a one-line summary and edits it in a
 * full-screen GnEmailDialog. The summary text view and the manage button come from a control
 * layout file named widget_en_email.xml when the app or the default app provides one, and from the
 * built-in layout otherwise. Clicking the button hands the current list to a new dialog, and the
 * dialog reports the edited list back through onDialogClosed, which replaces the list and rewrites
 * the summary. setData copies the incoming addresses before showing them; getData returns the list
 * typed as EMAIL. Validation rules are parsed from the tag in setupWidget.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.storage2.AppFiles;
import com.obrolio.files.StorageFile;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.validation.ViewValidator;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.GnEmailDialog;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class GnEmail extends LinearLayout implements GnEmailDialog.OnEmailDialogEventListener, GnLanguageChange, GnWidgetDataChanges, GnWidgetLifeCycle,
		GnWidgetUIChanges, GnWidgetValidation {

	/**
	 * View ids looked up in a custom control layout: the summary text view and the manage button.
	 */
	public static final String EMAIL = "etEmail";

	public static final String EMAIL_MANAGE = "etEmailManage";

	private static String TAG = GnEmail.class.getName();

	Button gnBtnEmailManage;

	/**
	 * Shows the summary built by formatListContent.
	 */
	TextView gnEtNumber;

	GnEmailDialog gnEmailDialog;

	DtEmail emails;

	private ActionResolver glEvHandler;// for event handling

	List<ValidationDefinition> validationDefinitions = null;

	private LayoutActivity context;

	/**
	 * Passed to each new dialog; the AttributeSet constructor leaves it at 0.
	 */
	private int orientation;

	public GnEmail(Context context, int orientation) {
		super(context);
		// The context must be a LayoutActivity, or this cast throws ClassCastException.
		this.context = (LayoutActivity) context;
		this.orientation = orientation;
		createView();
	}

	public GnEmail(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = (LayoutActivity) context;
		createView();
	}

	private void createView() {
		View customLayout = checkCustomLayout();
		if (customLayout == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.widget_en_email, this, true);
			gnBtnEmailManage = (Button) findViewById(R.id.etEmailManage);
			gnEtNumber = (TextView) findViewById(R.id.etEmail);

		} else {
			this.addView(customLayout);
		}
		// The listener is attached after either branch, so the manage button must have been bound
		// by the built-in layout or by checkCustomLayout.
		gnBtnEmailManage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new dialog is built on every click, sized to fill the window, and given a
				// non-null list so it always has something to edit.
				gnEmailDialog = new GnEmailDialog(context, orientation);
				gnEmailDialog.setOnEmailDialogEventListener(GnEmail.this);
				gnEmailDialog.setGlEvHandler(glEvHandler);
				WindowManager.LayoutParams l = new WindowManager.LayoutParams();
				l.copyFrom(gnEmailDialog.getWindow().getAttributes());
				l.width = WindowManager.LayoutParams.FILL_PARENT;
				l.height = WindowManager.LayoutParams.FILL_PARENT;
				gnEmailDialog.getWindow().setAttributes(l);
				if (emails == null) {
					emails = new DtEmail();
				}
				gnEmailDialog.setEmails(emails);
				gnEmailDialog.show();
			}
		});
	}
	
	
	@Override
	public void onSetTagComplete(Object object) {
	}
	
	
	@Override
	public void setupWidget() {
		// Validation definitions come from the tag's string form, so the tag must be set before
		// this is called.
		setValidationDefinitions((ArrayList<ValidationDefinition>) ViewValidator.parseDefinitions(this.getTag().toString()));
	}

	/**
	 * Returns the inflated custom layout, or null when the control folder is missing, neither the
	 * current app nor the default app has the file, loading yields null, or inflation fails. While
	 * walking the inflated views it binds the summary text view and the manage button by their
	 * declared ids.
	 */
	private View checkCustomLayout() {
		StorageFile baseDir = AppFiles.INSTANCE.getControlFolder();
		View result = null;
		if (baseDir.exists()) {
			if (baseDir.child("widget_en_email.xml").exists() || AppFiles.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).child("widget_en_email.xml").exists()) {

				String xmlPage = ResourceManager.getInstance().loadControlLayout("widget_en_email.xml");

				if (xmlPage != null) {
					ViewUtils2.applyStyleResources(xmlPage);

					XmlLayoutInflater customInflater = new XmlLayoutInflater(context);
					result = customInflater.inflateHierarchy("widget_en_email.xml", xmlPage);
					if (result != null) {
						Hashtable<String, Integer> attachedViewAsids = customInflater.getLocalIds();
						ArrayList<View> detectedViews = new ArrayList<View>();
						detectedViews = (ArrayList<View>) ViewUtils2.collectAllViews((ViewGroup) result, detectedViews);
						for (View v : detectedViews) {
							if (v.getTag() != null) {
								if (StringUtils2.hasMapKey("android:id", v.getTag())) {
									// A tag id such as @+id/etEmail becomes etEmail, which is
									// mapped through the inflater's local ids to the view actually
									// present in the result.
									String viewId = StringUtils2.getMapValue("android:id", v.getTag()).replace("@+id/", "");
									if (attachedViewAsids.containsKey(viewId)) {
										v = result.findViewById(attachedViewAsids.get(viewId));
										if (v != null) {
											if (viewId.equals(GnEmail.EMAIL)) {
												this.gnEtNumber = (TextView) v;
												continue;
											} else if (viewId.equals(GnEmail.EMAIL_MANAGE)) {
												this.gnBtnEmailManage = (Button) v;
											}
										}
									}
								}
							}
						}

						return result;
					} else {
						return null;

					}

				}
			}
		}
		return null;
	}

	public DtEmail getEmails() {
		return emails;
	}

	/**
	 * Replaces the list and rewrites the summary; a null list shows "(0)".
	 */
	public void setEmails(DtEmail emails) {
		this.emails = emails;
		gnEtNumber.setText(formatListContent());
	}

	/**
	 * Called by the dialog when it closes; the returned list replaces the current one.
	 */
	@Override
	public void onDialogClosed(DtEmail emails) {
		this.emails = emails;
		gnEtNumber.setText(formatListContent());
	}

	private String formatListContent()

	{
		// Builds the count in parentheses, then each entry's name, or its address when the name is
		// null or empty, joined by commas without spaces: an entry with name N and one with only
		// address E give "(2) N,E"; no list or an empty one gives "(0)".
		if (emails == null || emails.getEmails().size() == 0) {
			return "(0)";
		} else {
			StringBuilder result = new StringBuilder();

			result.append("(" + emails.getEmails().size() + ") ");
			if ((emails.getEmails().get(0).getName() == null) || (emails.getEmails().get(0).getName().equals(""))) {
				result.append(emails.getEmails().get(0).getEmail());
			} else {
				result.append(emails.getEmails().get(0).getName());
			}
			for (int i = 1; i < emails.getEmails().size(); i++) {
				result.append(",");
				if ((emails.getEmails().get(i).getName() == null) || (emails.getEmails().get(i).getName().equals(""))) {
					result.append(emails.getEmails().get(i).getEmail());
				} else {
					result.append(emails.getEmails().get(i).getName());
				}
			}

			return result.toString();
		}

	}

	/**
	 * @param glEvHandler
	 *            the glEvHandler to set
	 */
	@Override
	public void setGlobalEventHandlerReference(ActionResolver glEvHandler) {
		this.glEvHandler = glEvHandler;
	}

	@Override
	public boolean setData(GnValue data) {
		if (data == null) {
			Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", this.getTag())
					+ ", type: NULL): NULL");
		} else {
			Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", this.getTag())
					+ ", type: " + data.getDatatype() + "): " + data.valueToString());
		}
		// Deep-copies the addresses so later dialog edits do not change the caller's value. A null
		// data argument or an unset value clears the list.
		DtEmail temp = (data == null) ? null : (DtEmail) data.getValue();
		DtEmail toSet = new DtEmail();
		if (temp != null) {
			for (EmailAddress e : temp.getEmails()) {
				toSet.getEmails().add((EmailAddress) e.clone());
			}
		}
		setEmails(toSet);
		// Always reports success, with the summary already refreshed by setEmails.
		return true;
	}

	@Override
	public GnValue getData() {
		GnValue ddata = new GnValue();
		ddata.setDatatype(DataType.EMAIL);
		// A missing or empty list leaves the value unset, so callers get only the EMAIL type;
		// otherwise the current list is set as the value.
		if ((getEmails() != null) && (getEmails().getEmails().size() > 0)) {
			ddata.setValue(getEmails());
		}
		Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", this.getTag()) + ", type: "
				+ ddata.getDatatype() + "): " + ddata.getValue());
		return ddata;
	}

	@Override
	public void backLoad() {
	}

	@Override
	public boolean addData(GnValue data) {
		// Appending is not supported; this always reports false.
		return false;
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
	public boolean invokeObrolioMethod(String nameSpace, View widget, String gnMethod, String data, XmlLayoutInflater caller) {
		return false;
	}

	@Override
	public void onAllMethodsInvoked(View widget) {

	}

	@Override
	public void onLanguageChange() {
		// Only a GnButton, which a custom layout may supply, is told about the language change.
		if (gnBtnEmailManage != null && gnBtnEmailManage instanceof GnButton) {
			((GnButton) gnBtnEmailManage).onLanguageChange();
		}
	}

	@Override
	public void enableWidget() {
		// Enables the two child views rather than the container.
		ViewUtils.Companion.enableWidget(gnEtNumber);
		ViewUtils.Companion.enableWidget(gnBtnEmailManage);
	}

	@Override
	public void disableWidget() {
		ViewUtils.Companion.disableWidget(gnEtNumber);
		ViewUtils.Companion.disableWidget(gnBtnEmailManage);
	}

	@Override
	public View getValidatedView() {
		// Validation targets the whole compound widget.
		return this;
	}

	@Override
	public List<ValidationDefinition> getValidationDefinitions() {
		return validationDefinitions;
	}

	@Override
	public void setValidationDefinitions(ArrayList<ValidationDefinition> validationDefinitions) {
		this.validationDefinitions = validationDefinitions;
	}

}
