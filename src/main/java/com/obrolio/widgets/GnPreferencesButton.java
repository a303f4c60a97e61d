/*
 * A compound button that opens the preferences screen. Both constructors center the text and call
 * setupWidget at once. setupWidget drops the text transformation and, in kiosk mode with input
 * automation on, adds a 15dp top margin. It then installs the click listener that starts
 * PreferencesActivity showing PreferencesFragment without headers. The other lifecycle callbacks
 * do nothing, and no custom layout attributes are handled.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.PreferencesActivity;
import com.obrolio.activities.PreferencesFragment;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.services.KioskService;
import com.obrolio.utils.AgPreferences;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.Map;

public class GnPreferencesButton
        extends CompoundButton
        implements GnWidgetLifeCycle {

    //===============================================
    //	FIELDS
    //===============================================
    Context context = null;


    //===============================================
    //	CONSTRUCTORS
    //===============================================
    public GnPreferencesButton(Context context) {
        super(context);
        this.context = context;
        setGravity(Gravity.CENTER);
        // setupWidget runs inside the constructor, so its layout-param checks see whatever params
        // exist at construction time.
        setupWidget();
    }

    public GnPreferencesButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setGravity(Gravity.CENTER);
        setupWidget();
    }


    //===============================================
    //	PUBLIC METHODS
    //===============================================
    @Override
    public void setupWidget() {
        // Clearing the transformation shows the text as given instead of transformed, for example
        // upper-cased by a theme.
        this.setTransformationMethod(null);

        // Check if in kiosk mode.
        if (KioskService.isKioskModeEnabled(context)) {
            if (AgPreferences.getBoolean("PREF_KEY_INPUTS_AUTOMATION", false)) {
                // Add a top margin of 15dp to the button.
                ViewGroup.LayoutParams params = getLayoutParams();
                // When no params are set yet, or they belong to another layout type, neither
                // instanceof test matches and no margin is added.
                if (params instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) getLayoutParams();
                    // applyDimension converts 15dp to pixels using display density; at density 2.0
                    // that is 30px, and the cast truncates any fraction.
                    linearParams.setMargins(0, (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0, 0);
                    // Setting the params again makes the parent lay the button out with the new
                    // margin.
                    this.setLayoutParams(linearParams);
                } else if (params instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) getLayoutParams();
                    linearParams.setMargins(0, (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0, 0);
                    this.setLayoutParams(linearParams);
                }
            }
        }

        this.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The context must be an Activity. FLAG_ACTIVITY_SINGLE_TOP reuses the
                    // preferences activity when it is already on top instead of stacking another
                    // one.
                    Intent intent = new Intent((Activity) context, PreferencesActivity.class).setFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // PreferenceActivity opens the named fragment directly, and EXTRA_NO_HEADERS
                    // hides its header list.
                    intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesFragment.class.getName());
                    intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                    ((Activity) context).startActivityForResult(intent, 4);
                } catch (java.lang.NoClassDefFoundError ex) {
                    // If the class cannot be loaded, the error is printed and the click has no
                    // other effect.
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void backLoad() {

    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void onSetTagComplete(Object object) {

    }

    @Override
    public void onAllMethodsInvoked(View currentView) {

    }

    /**
     * Interface method. This widget defines no custom methods.
     */
    @Override
    public boolean invokeObrolioMethod(String methodName, View methodTarget, String attrName, String value,
                                      XmlLayoutInflater layout) {
        // Returning false reports every attribute as not consumed.
        return false;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver e) {

    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }
}
