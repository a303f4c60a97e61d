/*
 * Builds and shows a Material yes/no alert as soon as it is constructed. The callback action sets
 * for both answers are read from parentView's tag map. When an answer has an action set, clicking
 * it passes a WidgetDataNode with that event name and value to the ActionResolver for parentView.
 * It then dismisses the dialog unless the current activity is destroyed.
 */
package com.obrolio.widgets.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.obrolio.R;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.actions.ActionResolver;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.StringUtils2;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class YesNoDialog extends Dialog {
    private static final String TAG = YesNoDialog.class.getName();
    View parentView;

    String title;
    String message;
    String yesText;
    String noText;
    String callBackActionSetYes;
    String callBackActionSetNo;
    Button btnYes;
    Button btnNo;
    ActionResolver glHandler;
    int orientation;

    /**
     * The current activity from StorageManager is the context for both this Dialog and the
     * builder, so one must be set before construction.
     */
    public YesNoDialog(int orientation, View parentView, ActionResolver glHandler, String title, String message, String yes, String no) {
        super(StorageManager.getInstance().getCurrentActivity());
        this.orientation = orientation;
        this.parentView = parentView;
        this.glHandler = glHandler;
        this.title = title;
        this.message = message;
        this.yesText = yes;
        this.noText = no;
        init();
    }

    private void init() {
        // Reads parentView's tag, so parentView must be non-null; the listeners look at the fields
        // only when clicked.
        getActionSets();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(StorageManager.getInstance().getCurrentActivity(), R.style.MaterialAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no action set configured, the click returns before the run and the dismiss
                // block below.
                if (callBackActionSetYes == null) {
                    return;
                }
                WidgetDataNode dn = new WidgetDataNode();
                // The event name matches the tag key the action set was read from, so the resolver
                // gets the same key the layout declared.
                dn.setName("gn:event_afterYesNoDialogYes");
                dn.setValue(callBackActionSetYes);
                glHandler.runAction(dn, parentView);


                if (dialog != null) {
                    try {
                        // Dismiss is skipped for a destroyed activity, and any exception from the
                        // cast, the check or dismiss is swallowed.
                        if (!(((Activity) StorageManager.getInstance().getCurrentActivity()).isDestroyed()))
                            dialog.dismiss();
                    } catch (Exception ex) {

                    }
                }
            }
        });

        builder.setNegativeButton(noText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callBackActionSetNo == null) {
                    return;
                }
                WidgetDataNode dn = new WidgetDataNode();
                dn.setName("gn:event_afterYesNoDialogNo");
                dn.setValue(callBackActionSetNo);
                glHandler.runAction(dn, parentView);
                if (dialog != null) {
                    try {
                        // Same guard as the yes button: no dismiss on a destroyed activity, and
                        // failures are ignored.
                        if (!(((Activity) StorageManager.getInstance().getCurrentActivity()).isDestroyed()))
                            dialog.dismiss();
                    } catch (Exception ex) {
                    }
                }
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.create().show();
    }

    private void getActionSets() {

        // Both keys come from the same tag; a null result disables only that button's action.
        callBackActionSetYes = StringUtils2.getMapValue("gn:event_afterYesNoDialogYes", parentView.getTag());
        callBackActionSetNo = StringUtils2.getMapValue("gn:event_afterYesNoDialogNo", parentView.getTag());
    }

}
