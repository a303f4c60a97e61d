/*
 * Provides an input box and a dispatch button for automation runs. The entered text either
 * triggers the widget's gn:act_setClick action or is sent to the activity as if it were a QR scan
 * result. No view is built in the constructor; onSetTagComplete calls createView once the tag map
 * exists. createView then inflates the custom control XML named by gn:s_customLayoutXml, or the
 * bundled widget_en_qremulator layout. setupWidget applies default padding and hides the widget
 * unless the input automation preference is on.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage2.AppFiles;
import com.obrolio.files.StorageFile;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.resources.ResourceManager;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * A view that is displayed on the layout of the application when automation is active. Enables user to type in the QR
 * ID and either execute the "setClick" action that is defined for it or simulate a QR scan with the entered value.
 */
public class GnQrEmulator
        extends LinearLayout
        implements GnWidgetLifeCycle {

    /**
     * Ids a custom layout must give the input and the button, with the "@+id/" prefix stripped, so
     * checkCustomLayout can bind them.
     */
    public static final String EDITTEXT_QR_ID       = "etQrId";
    public static final String EDITTEXT_QR_BUTTON   = "btnQrDispatch";
    /**
     * Tag key whose value names the custom control XML file.
     */
    public static final String CUSTOM_XML_LAYOUT    = "gn:s_customLayoutXml";
    private final       String TAG                  = GnQrEmulator.class.getName();

    //===============================================
    //	PRIVATE FIELDS
    //===============================================
    private Context context;
    private ActionResolver globalEventHandler   = null;
    private String customXmlLayout          = null;

    // Custom Layout Controls.
    private EditText etQrId;
    private Button   btnQrDispatch;
    /**
     * Id-name to numeric-id map from the last custom inflation; it stays null on the default path.
     */
    Hashtable<String,Integer> allIds;

    int orientation = 0;


    //===============================================
    //	CONSTRUCTORS
    //===============================================
    public GnQrEmulator(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
    }

    /**
     * Called from onSetTagComplete, so getTag() already holds the attribute map when the custom
     * layout key is checked.
     */
    public void createView(Object object) {
        // We have received tag information for the layout.
        if (object != null && StringUtils2.hasMapKey(CUSTOM_XML_LAYOUT, getTag())) {
            // Must be stored before checkCustomLayout, which reads the file name from this field.
            customXmlLayout = StringUtils2.getMapValue(CUSTOM_XML_LAYOUT, getTag());
            View v = checkCustomLayout();
            if (v != null) {
                addView(v);
                // Relies on checkCustomLayout having bound btnQrDispatch from the custom XML.
                btnQrDispatch.setOnClickListener(new DefaultOnClickListener());
            } else {
                // The error message is the localized text followed by the requested file name.
                DialogHelper.showErrorDialog(
                        ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorNoControlXml")
                                + customXmlLayout);
            }
        }
        // No custom layout is given, load the default layout.
        else {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true, inflate returns this widget itself, so the lookups search
            // the newly added children.
            View v = inflater.inflate(R.layout.widget_en_qremulator, this, true);
            etQrId = (EditText) v.findViewById(R.id.etQrId);
            btnQrDispatch = (Button) v.findViewById(R.id.btnQrDispatch);
            btnQrDispatch.setOnClickListener(new DefaultOnClickListener());
        }

        // etQrId may be unbound when a custom layout has no etQrId view or failed to load.
        if (etQrId != null) {
            etQrId.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        etQrId.setText(etQrId.getText().toString().trim());
                    }
                }

            });
        }
    }

    /**
     * Determine if actionSetClick is defined as a property for this control.
     *
     * @return flag - true if action exists, false - otherwise.
     */
    private boolean actionSetClickExists() {
        // Check if act_setClick action is implemented for this layout elements.
        return StringUtils2.hasMapKey("gn:act_setClick", getTag());
    }

    /**
     * Builds an intent with the same action as the activity's current intent, puts the text under
     * "resultDisplayValue", and delivers it through sendActivityResult with request code 1 and
     * RESULT_OK.
     */
    public static void qrScanSimulate(LayoutActivity context, String value) {
        Intent newIntent = new Intent(context.getIntent().getAction());
        newIntent.putExtra("resultDisplayValue", value);
        context.sendActivityResult(1, Activity.RESULT_OK, newIntent);
    }


    //region Overriden
    @Override
    public void setupWidget() {
        // The 25-pixel side padding is applied only when the tag declares none of the five padding
        // attributes.
        if (!isPaddingDeclared()) {
            this.setPadding(25, 0, 25, 0);
        }
        this.setClickable(false);

        //
        // Hide element if not using it for automation.
        //
        if (!AgPreferences.getBoolean("PREF_KEY_INPUTS_AUTOMATION", false)) {
            // GONE also removes the widget from layout, so it takes no space when automation is
            // off.
            this.setVisibility(View.GONE);
        }
    }
    //endregion

    /**
     * Determine if padding is declared in the tag.
     *
     * @return boolean - padding flag.
     */
    private boolean isPaddingDeclared() {
        return StringUtils2.hasMapKey("android:padding", getTag()) ||
                StringUtils2.hasMapKey("android:paddingLeft", getTag()) ||
                StringUtils2.hasMapKey("android:paddingRight", getTag()) ||
                StringUtils2.hasMapKey("android:paddingTop", getTag()) ||
                StringUtils2.hasMapKey("android:paddingBottom", getTag());
    }

    /**
     * Returns the inflated custom layout root, or null when the control folder, the file named by
     * customXmlLayout, its content or its inflation is missing. It binds etQrId and btnQrDispatch
     * along the way.
     */
    private View checkCustomLayout() {
        StorageFile rootDir = AppFiles.INSTANCE.getControlFolder();
        if (rootDir.exists() && (rootDir.child(customXmlLayout).exists() ||
                AppFiles.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).child(customXmlLayout).exists())) {
            String layoutXml = ResourceManager.getInstance().loadControlLayout(customXmlLayout);
            if (layoutXml != null) {
                ViewUtils2.applyStyleResources(layoutXml);
                // The context must be a LayoutActivity for this cast to succeed.
                XmlLayoutInflater inflater = new XmlLayoutInflater(((LayoutActivity) context));
                View v = inflater.inflateHierarchy(customXmlLayout, layoutXml);
                if (v != null) {
                    allIds = inflater.getLocalIds();
                    ArrayList<View> allViews = new ArrayList<View>();
                    allViews = (ArrayList<View>) ViewUtils2.collectAllViews((ViewGroup) v, allViews);
                    for (View ctrl : allViews) {
                        if (ctrl.getTag() != null && StringUtils2.hasMapKey("android:id", ctrl.getTag())) {
                            // For example, "@+id/btnQrDispatch" becomes "btnQrDispatch", which
                            // then matches EDITTEXT_QR_BUTTON.
                            String key = StringUtils2.getMapValue("android:id", ctrl.getTag()).replace("@+id/", "");
                            if (allIds.containsKey(key)) {
                                View v1 = v.findViewById(allIds.get(key));
                                if (v1 != null) {
                                    if (key.equals(EDITTEXT_QR_ID)) {
                                        etQrId = (EditText) v1;
                                    } else if (key.equals(EDITTEXT_QR_BUTTON)) {
                                        btnQrDispatch = (Button) v1;
                                    }
                                }
                            }
                        }
                    }
                    // Returned even if neither id matched, leaving those fields as they were.
                    return v;
                }
            }
        }
        return null;
    }

    public EditText getEtQrId() {
        return etQrId;
    }

    public Button getBtnQrDispatch() {
        return btnQrDispatch;
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver e) {
        globalEventHandler = e;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    //region Interface methods
    @Override
    public void backLoad() {

    }

    @Override
    public void onAllMethodsInvoked(View currentView) {

    }

    public EditText getEditText() {
        return etQrId;
    }

    @Override
    public boolean invokeObrolioMethod(String methodName, View methodTarget, String attrName, String strValue,
                                      XmlLayoutInflater layout) {
        boolean result = true;

        switch (attrName) {
            // The attribute is reported as consumed here but takes effect later, when createView
            // reads it from the tag.
            case CUSTOM_XML_LAYOUT: {
                result = true;
                break;
            }
            default: {
                result = false;
            }
        }

        return result;
    }

    @Override
    public void onSetTagComplete(Object object) {
        // View creation waits for this point because the choice of layout depends on the tag
        // contents.
        createView(object);
    }
    //endregion

    class DefaultOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // A defined setClick action takes precedence, and the typed text is then not used.
            if (actionSetClickExists()) {
                // Build the setClick action node and run it in the global event handler.
                WidgetDataNode node = new WidgetDataNode("gn:act_setClick",
                                                         StringUtils2.getMapValue("gn:act_setClick", getTag()));
                // The action node is tagged with this widget's android:id so the handler knows its
                // source.
                node.setTag((StringUtils2.getMapValue("android:id", getTag())));
                globalEventHandler.runAction(node, v);
            } else {
                if (etQrId != null) {
                    // The trimmed input is what gets delivered as the simulated scan value.
                    GnQrEmulator.qrScanSimulate(((LayoutActivity) context), etQrId.getText().toString().trim());
                }
            }
        }

    }
}
