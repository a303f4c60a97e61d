/*
 * Shows a list of phone numbers as one summary line, and opens a full-screen GnPhoneNumberDialog
 * where the list can be viewed or edited. The view tree comes from a custom control XML when one
 * can be loaded from the control folder. Otherwise it comes from the bundled widget_en_phonenumber
 * layout. Either way the summary text view and the manage button are bound to fields. The
 * phoneNumbers list is the shared state: setData and setPhoneNumbers fill it, each button click
 * hands it to a new dialog, onDialogClosed takes the dialog's list back, and getData wraps it as a
 * PHONENUMBERS value.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Color;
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
import com.obrolio.storage2.AppFiles;
import com.obrolio.files.StorageFile;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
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
import com.obrolio.widgets.internal.GnPhoneNumberDialog;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Widget control, purposed to present multiple phone numbers.
 */
public class GnPhoneNumber
        extends LinearLayout
        implements GnLanguageChange, GnWidgetDataChanges, GnWidgetLifeCycle, GnWidgetUIChanges, GnWidgetValidation,
        GnPhoneNumberDialog.OnPhoneNumberDialogEventListener {

    /**
     * Ids, with the "@+id/" prefix stripped, that a custom layout must give the summary view and
     * the manage button so checkCustomLayout can bind them.
     */
    public static final String PHONE_NUMBER = "etPhoneNumber";
    public static final String PHONE_MANAGE = "etPhoneManage";
    private static String TAG = GnPhoneNumber.class.getName();
    Button gnBtnPhoneManage;
    TextView gnEtNumber;
    GnPhoneNumberDialog gnPhoneNumberDialog;
    /**
     * Current numbers. This is null until set; a button click replaces null with an empty list
     * before passing it to the dialog.
     */
    List<PhoneNumber> phoneNumbers;
    List<ValidationDefinition> validationDefinitions = null;
    private LayoutActivity context;
    /**
     * Only the first constructor sets this; the XML constructor leaves it at 0. It is forwarded to
     * every dialog created on click.
     */
    private int orientation;
    private ActionResolver glEvHandler;
    /**
     * Both dialog flags are copied into a newly built dialog at click time, so a change takes
     * effect on the next open.
     */
    private boolean displayCallButton = false;
    private boolean readOnlyDialog = false;

    public GnPhoneNumber(Context context, int orientation) {
        super(context);
        // The context must be a LayoutActivity; any other Context makes this cast throw
        // ClassCastException.
        this.context = (LayoutActivity) context;
        this.orientation = orientation;
        createView();
    }

    public GnPhoneNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = (LayoutActivity) context;
        createView();
    }

    /**
     * Builds the view tree and binds gnEtNumber and gnBtnPhoneManage, preferring a custom layout,
     * then wires the click and focus listeners onto whichever views were bound.
     */
    private void createView() {
        View v = checkCustomLayout();
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true, the layout's children are added into this LinearLayout, so
            // the findViewById calls on this widget find them.
            inflater.inflate(R.layout.widget_en_phonenumber, this, true);
            gnBtnPhoneManage = (Button) findViewById(R.id.etPhoneManage);
            gnEtNumber = (TextView) findViewById(R.id.etPhoneNumber);
        } else {
            // On the custom path the fields were already bound inside checkCustomLayout, so only
            // the returned root is added.
            addView(v);
        }

        gnBtnPhoneManage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog is built on every click, so flags and the event handler set since
                // the previous click are applied.
                gnPhoneNumberDialog = new GnPhoneNumberDialog(context, orientation);
                gnPhoneNumberDialog.setDisplayCallButton(displayCallButton);
                gnPhoneNumberDialog.setReadOnlyDialog(readOnlyDialog);
                gnPhoneNumberDialog.setOnPhoneNumberDialogEventListener(GnPhoneNumber.this);
                gnPhoneNumberDialog.setGlEvHandler(glEvHandler);
                // The current window attributes are copied first, so only width and height change
                // to MATCH_PARENT and the dialog fills the screen while other window settings
                // stay.
                WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                wmlp.copyFrom(gnPhoneNumberDialog.getWindow().getAttributes());
                wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                gnPhoneNumberDialog.getWindow().setAttributes(wmlp);
                if (phoneNumbers == null) {
                    phoneNumbers = new ArrayList<PhoneNumber>();
                }
                // The list reference is passed as is; the summary text only changes when
                // onDialogClosed returns a list.
                gnPhoneNumberDialog.setPhoneNumbers(phoneNumbers);
                gnPhoneNumberDialog.show();
            }
        });

        // gnEtNumber stays null when a custom layout has no view with id etPhoneNumber.
        if (gnEtNumber != null) {
            gnEtNumber.setOnFocusChangeListener(new OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // Strips leading and trailing whitespace once focus leaves the field.
                        gnEtNumber.setText(gnEtNumber.getText().toString().trim());
                    }
                }
            });

        }

    }

    @Override
    public void setupWidget() {
        // The tag must already be set, because its toString() is the text that gets parsed into
        // validation rules.
        List<ValidationDefinition> validationDefinitions = ViewValidator.parseDefinitions(this.getTag().toString());
        setValidationDefinitions((ArrayList<ValidationDefinition>) validationDefinitions);
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void backLoad() {

    }

    @Override
    public boolean addData(GnValue param) {

        // Appending data is not supported; this returns false for any input.
        return false;
    }

    /**
     * Returns the root of the custom control XML, or null when the app's control folder is absent
     * or the XML is missing, fails to load or fails to inflate. As a side effect it binds
     * gnEtNumber and gnBtnPhoneManage. The file may exist in the app folder or the default app
     * folder, but both checks only run when the app's control folder exists.
     */
    private View checkCustomLayout() {
        StorageFile rootDir = AppFiles.INSTANCE.getControlFolder();
        if (rootDir.exists()) {
            if (rootDir.child("widget_en_phonenumber.xml").exists()
                || AppFiles.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp"))
                        .child("widget_en_phonenumber.xml").exists()) {
                String layoutXml
                        = ResourceManager.getInstance().loadControlLayout("widget_en_phonenumber.xml");
                if (layoutXml != null) {
                    // Style resources referenced by the XML are applied before inflation so the
                    // inflated views can use them.
                    ViewUtils2.applyStyleResources(layoutXml);
                    XmlLayoutInflater inflater = new XmlLayoutInflater(context);
                    View v = inflater.inflateHierarchy("widget_en_phonenumber.xml", layoutXml);
                    if (v != null) {
                        Hashtable<String, Integer> allIds = inflater.getLocalIds();
                        ArrayList<View> allViews = new ArrayList<View>();
                        allViews = (ArrayList<View>) ViewUtils2.collectAllViews((ViewGroup) v, allViews);
                        for (View ctrl : allViews) {
                            // Each view's tag is a key/value map; only views that declare
                            // android:id are considered.
                            if (ctrl.getTag() != null && StringUtils2.hasMapKey("android:id", ctrl.getTag())) {
                                // For example, "@+id/etPhoneNumber" becomes "etPhoneNumber", which
                                // then matches PHONE_NUMBER.
                                String key = StringUtils2.getMapValue("android:id", ctrl.getTag()).replace("@+id/", "");
                                if (allIds.containsKey(key)) {
                                    // The inflater maps each XML id name to the numeric view id it
                                    // assigned, and the view is looked up by that number.
                                    View v1 = v.findViewById(allIds.get(key));
                                    if (v1 != null) {
                                        if (key.equals(PHONE_NUMBER)) {
                                            gnEtNumber = (TextView) v1;
                                        } else if (key.equals(PHONE_MANAGE)) {
                                            gnBtnPhoneManage = (Button) v1;
                                        }
                                    }
                                }
                            }
                        }
                        // The root is returned even when neither id was matched, leaving the
                        // corresponding field unbound.
                        return v;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(gnEtNumber);
        ViewUtils.Companion.enableWidget(gnBtnPhoneManage);
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        // Returns the live list, not a copy, so changes to it also change what getData reports.
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
        // Refreshes the summary at once; gnEtNumber must be bound.
        gnEtNumber.setText(formatListContent());
    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(gnEtNumber);
        ViewUtils.Companion.disableWidget(gnBtnPhoneManage);
    }

    @Override
    public View getValidatedView() {
        // Validation runs against the whole widget rather than an inner view.
        return this;
    }

    @Override
    public void onDialogClosed(List<PhoneNumber> pnList) {
        // The list returned from the dialog replaces the current one, and the summary is rebuilt
        // from it.
        this.phoneNumbers = pnList;
        gnEtNumber.setText(formatListContent());
    }

    /**
     * Builds "(count) item,item,..." where each item is the entry's name, or its number when the
     * name is null or empty. For example, entries {name "Home"} and {name "", number "123"} give
     * "(2) Home,123". An empty or null list gives "(0)".
     */
    private String formatListContent() {
        if (phoneNumbers == null || phoneNumbers.size() == 0) {
            return "(0)";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("(" + phoneNumbers.size() + ") ");
        if (phoneNumbers.get(0).getName() == null || phoneNumbers.get(0).getName().equals("")) {
            builder.append(phoneNumbers.get(0).getPhoneNumber());
        } else {
            builder.append(phoneNumbers.get(0).getName());
        }
        // The first item is written before the loop, so the commas go only between items.
        for (int i = 1; i < phoneNumbers.size(); i++) {
            builder.append(",");
            if (phoneNumbers.get(i).getName() == null || phoneNumbers.get(i).getName().equals("")) {
                builder.append(phoneNumbers.get(i).getPhoneNumber());
            } else {
                builder.append(phoneNumbers.get(i).getName());
            }
        }
        return builder.toString();
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver e) {
        glEvHandler = e;
    }

    public void setdisplayCallButton(boolean displayCallButton) {
        this.displayCallButton = displayCallButton;
    }

    public void setreadOnlyDialog(boolean readOnlyDialog) {
        this.readOnlyDialog = readOnlyDialog;
    }

    /**
     * gnEtNumber must be bound when this is called.
     */
    public void sets_ContactListColor(int color) {
        gnEtNumber.setTextColor(color);
    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    /**
     * Maps layout attributes to setters and returns false for any other name, so the caller knows
     * the attribute was not consumed.
     */
    @Override
    public boolean invokeObrolioMethod(String methodName, View methodTarget, String attrName, String value,
                                      XmlLayoutInflater layout) {
        boolean result = true;
        // Now handle concrete method.
        switch (attrName) {
            case "gn:readOnlyDialog":
                // Boolean.parseBoolean yields true only for "true" in any letter case; every other
                // value gives false.
                setreadOnlyDialog(Boolean.parseBoolean(value));
                break;
            case "gn:displayCallButton":
                setdisplayCallButton(Boolean.parseBoolean(value));
                break;

            case "gn:s_contactListColor":
                // Color.parseColor accepts forms like "#RRGGBB" or a known color name and throws
                // IllegalArgumentException for anything else.
                sets_ContactListColor(Color.parseColor(value));
                break;
            default:
                result = false;
        }

        return result;
    }

    /**
     * Interface method. Describes this control specific logic when setting data to it.
     */
    @Override
    public boolean setData(GnValue value) {
        Logger2.LogGroup loggerGroup = Logger2.LogGroup.GNVALUE;
        if (value == null) {
            Logger2.logGroup(
                    loggerGroup, TAG,
                    "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
        } else {
            Logger2.logGroup(
                    loggerGroup, TAG,
                    "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: "
                            + value.getDatatype() + "): "
                            + value.valueToString());
        }

        // A null value or null payload returns false and leaves the current list and summary
        // untouched.
        if (value != null && value.getValue() != null) {
            // The payload must be a DtPhoneNumbers, or this cast throws ClassCastException.
            DtPhoneNumbers data = (DtPhoneNumbers) value.getValue();
            setPhoneNumbers(data.getPhoneNumbers());
            return true;
        }

        return false;
    }

    /**
     * Interface method. Describes this control specific logic when getting data from it.
     */
    @Override
    public GnValue getData() {
        GnValue gnVal = new GnValue();
        gnVal.setDatatype(DataType.PHONENUMBERS);
        // The result is always typed PHONENUMBERS, but its value is left unset when the list is
        // null or empty.
        if (getPhoneNumbers() != null && getPhoneNumbers().size() > 0) {
            DtPhoneNumbers data = new DtPhoneNumbers(getPhoneNumbers());
            gnVal.setValue(data);
        }
        Logger2.logGroup(
                Logger2.LogGroup.GNVALUE, TAG,
                "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: "
                        + gnVal.getDatatype() + "): "
                        + gnVal.getValue());
        return gnVal;
    }

    /**
     * Interface method. Answers to language change in the system.
     */
    @Override
    public void onLanguageChange() {
        // Only a GnButton can react to a language change; the instanceof test also excludes null.
        if (gnBtnPhoneManage != null && gnBtnPhoneManage instanceof GnButton) {
            GnButton gnGnBtnPhoneManageBtn = (GnButton) gnBtnPhoneManage;
            gnGnBtnPhoneManageBtn.onLanguageChange();
        }

    }

    @Override
    public List<ValidationDefinition> getValidationDefinitions() {
        return this.validationDefinitions;
    }

    @Override
    public void setValidationDefinitions(ArrayList<ValidationDefinition> validationDefinitions) {
        this.validationDefinitions = validationDefinitions;
    }

    @Override
    public void onSetTagComplete(Object o) {

    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

}
