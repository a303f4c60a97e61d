/*
 * Builds and shows Material alert dialogs and platform progress dialogs, mostly on the context
 * held by StorageManager. Message text is parsed as HTML, and most titles and button labels are
 * looked up as default-app strings through ResourceManager. Errors from show() are caught and
 * printed, not thrown. Most error-dialog entry points lead into buildErrorDialog or
 * showContextErrorDialog, whose OK button can close the activity. Two static fields shared across
 * calls throttle the update dialog, whose confirm button deploys a config set, clears the resource
 * cache and reloads the LayoutActivity. Other dialogs set the backup permission flag, resume
 * paused action execution or open the location settings screen.
 */
package com.obrolio.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.actions.Action2;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.WidgetDataNodeList;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage2.AppFiles;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.ToastManager;
import com.obrolio.resources.ResourceCache;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.ConfigSetDeployer;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database2.BackupManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashSet;

public class DialogHelper {

	/**
	 * Tag passed to Logger2 by every log call in this class.
	 */
	private static final String TAG = "com.obrolio.utils.DialogHelper" ;
	
	//UPDATE DIALOG RELATED CODE//////////////////////////////////////////////////////////////////////////////////
    private static AlertDialog updateDialog = null;
    /**
     * Wall-clock milliseconds of the last update dialog that showed without throwing. The initial
     * zero lets the first call through, and showUpdateDialog reads it together with updateDialog,
     * the last update dialog built, to hold back repeats.
     */
    private static long lastUpdateDialogTime = 0L;

    /**
     * Passes -1 for no icon and null for no title, and discards the built dialog.
     */
    public static void showErrorDialog(String msg) {
        showErrorDialogWithTitle(msg, -1, null);
    }
    
    /**
     * The title is the looked-up code-title string followed by the code in parentheses, so code 7
     * gives "...(7)". The message is shown without an icon.
     */
    public static AlertDialog showCodedErrorDialog(int errorCode, String msg) {
        return buildErrorDialog(msg,-1,ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxCodeTitle") + "("+errorCode+")",false);
    }

    public static void showErrorDialogWithTitle(String msg, int iconResId, String title) {
        buildErrorDialog(msg, iconResId, title, false);
    }

    /**
     * Builds a non-cancelable dialog with a single OK button on the StorageManager context. The
     * back key cannot close it, so OK is the only way out. An iconResId of -1 skips the icon, and
     * a null title leaves the title unset.
     */
    public static AlertDialog buildErrorDialog(String msg, int iconResId, String title, boolean exitOnOk) {

        MaterialAlertDialogBuilder dlg_builder = new MaterialAlertDialogBuilder(StorageManager.getInstance().getContext(), R.style.MaterialAlertDialogStyle);
        // The message goes through Html.fromHtml, so markup in msg is rendered rather than shown
        // literally.
        dlg_builder.setMessage((CharSequence) Html.fromHtml(msg))
                .setCancelable(false)
                .setPositiveButton(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorDialogOk"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        
                        // When exitOnOk is set, OK also finishes the activity held as the
                        // StorageManager context, after the dialog has been cancelled.
                        if (exitOnOk == true) {
                            ((Activity) StorageManager.getInstance().getContext()).finish();
                        }
                    }
                });

        if (title != null)
            dlg_builder.setTitle(title); 

        if (iconResId != -1) {
            Drawable d = StorageManager.getInstance().getContext().getResources().getDrawable(iconResId);
            if (d != null) {
                dlg_builder.setIcon(d);
            }
        }
        	
        AlertDialog alert11 = dlg_builder.create();
        // The dialog is only shown while the application reports itself active. It is still
        // created and returned either way, so a caller can show it later.
        if (ObrolioLauncherApplication.isAppActive()) {
            try {
                alert11.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Line breaks are replaced with spaces so the logged message stays on a single log line.
        Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "showErrorDialog(): "+ msg.replace("\n", " "));
        return alert11;
    }
    
    /**
     * Same shape as buildErrorDialog, but OK sends the user back to login through a fresh Action2
     * on the shared ActionResolver. The error code appears only inside the title, so a null title
     * hides it: for example, title "Error" with code 42 gives "Error(42)".
     */
    public static AlertDialog showErrorDialogAndBackToLogin(int errorCode, String msg, String title) {

        MaterialAlertDialogBuilder dlg_builder = new MaterialAlertDialogBuilder(StorageManager.getInstance().getContext(), R.style.MaterialAlertDialogStyle);
        dlg_builder.setMessage((CharSequence) Html.fromHtml(msg))
                .setCancelable(false)
                .setPositiveButton(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorDialogOk"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int errorCode) {

                        dialog.cancel();

                        // The dialog is cancelled first, then the return to login runs with null
                        // arguments.
                        new Action2(ActionResolver.getInstance()).backToLogin(null,null);
                    }
                });

        if (title != null)
            dlg_builder.setTitle(title + "("+errorCode+")"); 
        
        AlertDialog alert11 = dlg_builder.create();
        if (ObrolioLauncherApplication.isAppActive()) {
            try {
                alert11.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "showErrorDialogAndBackToLogin(): "+ msg.replace("\n", " "));
        return alert11;
    }

    /**
     * Unlike buildErrorDialog, the caller supplies the button label. The dialog is shown whatever
     * the application's active state, and nothing is returned.
     */
    public static void showErrorDialogWithButton(String msg, String ok, int iconResId) {

        MaterialAlertDialogBuilder dlg_builder = new MaterialAlertDialogBuilder(StorageManager.getInstance().getContext(), R.style.MaterialAlertDialogStyle);
        dlg_builder.setMessage((CharSequence) Html.fromHtml(msg))
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        if (iconResId != -1) {
            Drawable d = StorageManager.getInstance().getContext().getResources().getDrawable(iconResId);
            if (d != null) {
                dlg_builder.setIcon(d);
            }
        }
        
        AlertDialog alert11 = dlg_builder.create();
        try {
            alert11.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "showErrorDialog(): "+ msg.replace("\n", " "));
    }

    /**
     * Shows on the StorageManager context through showErrorDialogFull, with no icon and an empty
     * title.
     */
    public static void showErrorDialogWithOptions(String msg, boolean exitOnOk, boolean canCancel) {
        showErrorDialogFull(msg, -1,"", exitOnOk, canCancel);
    }
    
    /**
     * Builds the same coded title as showCodedErrorDialog, for example code 12 gives "...(12)",
     * then goes through showErrorDialogFull.
     */
    public static void showCodedErrorDialogWithOptions(int code, String msg, boolean exitOnOk, boolean canCancel) {
        showErrorDialogFull(msg, -1,ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxCodeTitle") + "("+code+")", exitOnOk, canCancel);
    }

    /**
     * Shows the error on the given context rather than the StorageManager one, with no icon and an
     * empty title.
     */
    public static void showErrorDialogInContext(Context ctx, String msg, boolean exitOnOk) {
        showContextErrorDialog(ctx, msg, -1,"", exitOnOk);
    }
    
    /**
     * Builds the dialog on ctx and tries to show it straight away. If that throws, the same
     * builder is posted to the main looper for a second attempt. With exitOnOk set, OK closes the
     * StorageManager activity and then ends the process.
     */
    public static void showContextErrorDialog(Context ctx, String messageString, int icon, String title, final boolean exitOnOk) {
        final Context ctxFinal = ctx;
        MaterialAlertDialogBuilder dlg_builder = new MaterialAlertDialogBuilder(ctxFinal, R.style.MaterialAlertDialogStyle);
        
        String result = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorDialogOk");
        // A lookup result that still starts with "@string/" means the default-app string did not
        // resolve. In that case the label falls back to the packaged Android string resource.
        if (ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorDialogOk").startsWith("@string/"))
            result = ctx.getString(R.string.msgBoxErrorDialogOk);
        
        dlg_builder.setMessage((CharSequence) Html.fromHtml(messageString))
                .setCancelable(false)
                .setPositiveButton(result, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        
                        try {
                            dialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // finish() runs before System.exit(0), so the activity is closed first and
                        // then the whole process stops.
                        if (exitOnOk) {
                            ((Activity) StorageManager.getInstance().getContext()).finish();
                            System.exit(0);
                        }
                    }
                });
        if (title != null)
            dlg_builder.setTitle(title);
        if (icon != -1) {
            Drawable d = StorageManager.getInstance().getContext().getResources().getDrawable(icon);
            if (d != null) {
                dlg_builder.setIcon(d);
            }
        }
        
        // If showing fails on the calling thread, the fallback below retries the same builder on
        // the main thread's looper.
        try {
            dlg_builder.create().show();
        } catch (Exception e1) {

            try {                
                
                // A Handler bound to the main looper runs the retry on the UI thread whichever
                // thread called this method. A second failure is only printed.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dlg_builder.create().show();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                });
              
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // Logged even when both show attempts failed.
        Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "showErrorDialog(): "+ messageString.replace("\n", " "));
    }


    /**
     * Always uses the StorageManager context. The canCancel value is not passed on, so the dialog
     * built by showContextErrorDialog is non-cancelable either way.
     */
    public static void showErrorDialogFull(String msg, int iconResId, String title, final boolean exitOnOk, boolean canCancel) {
        
        final Context ctx = StorageManager.getInstance().getContext();
        showContextErrorDialog(ctx,msg, iconResId, title, exitOnOk);
    }

    /**
     * Shows an invalid input dialog naming the class of the problem view
     * together with the error message associated to it.
     */
    public static void showInvalidInputDialog(View v, String msg, boolean canCancel
    ) {
        
        // The view's class name is put ahead of the message. For an EditText the text starts with
        // "Class : android.widget.EditText" and then the original msg.
        msg = "Class : "+v.getClass().getName()+"\n"+msg;
        
        buildErrorDialog(msg, R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGnEditTextErrorInvalidValueAtt"), false);
    } 

	/**
	 * When called, displays a dialog offering to deploy the given config set
	 * and reload the resources.
	 */
	public static void showUpdateDialog(final String configSetStr, final String oldCsVersion, final String altVersionStr) {

        //Do not display dialog if an update dialog has been displayed within a 5 minute time window.
        if (DialogHelper.lastUpdateDialogTime + 300000 > System.currentTimeMillis()) {
            // Example: with a dialog shown at 1,000,000 ms, a call at 1,200,000 returns here,
            // because 1,300,000 is greater. A call at 1,300,000 or later goes on.
            return;
        }
        // An update dialog that is still on screen blocks a second one, even after the five-minute
        // window has passed.
        if ((DialogHelper.updateDialog != null) && (DialogHelper.updateDialog.isShowing() == true)) {
            return;
        }

		MaterialAlertDialogBuilder alertDialogBuilder = null;

        alertDialogBuilder = new MaterialAlertDialogBuilder(StorageManager.getInstance().getContext(), R.style.MaterialAlertDialogStyle);
		alertDialogBuilder.setCancelable(false);
	    alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
	    alertDialogBuilder.setTitle((CharSequence) Html.fromHtml(ResourceManager.getInstance().getStringForDefaultApp("@string/$updateDialogTitle")));
        // The message format takes two string arguments, in order: the old config set version and
        // the alternative version.
        alertDialogBuilder.setMessage((CharSequence) Html.fromHtml(String.format(ResourceManager.getInstance().getStringForDefaultApp("@string/$updateDialogMessage"), oldCsVersion, altVersionStr)));
	    alertDialogBuilder.setPositiveButton(ResourceManager.getInstance().getStringForDefaultApp("@string/$updateDialogButtonNow"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    
			    try {
					// Deploys the zip named after configSetStr from the config sets folder. The
					// two false flags are passed as they stand.
					ConfigSetDeployer.deployZipIfNeeded(AppFiles.INSTANCE.getConfigSetsFolder().child(configSetStr+".zip"),
							configSetStr, false, false);
					
					// The toast sits in its own try, so a toast failure does not stop the cache
					// clearing and reload that follow.
					try {
						// The toast is only shown when the StorageManager context is a non-null
						// Activity that has not been destroyed.
						if (StorageManager.getInstance().getContext() != null) {
							if (StorageManager.getInstance().getContext() instanceof Activity) {
								if (!((Activity)StorageManager.getInstance().getContext()).isDestroyed()) {
									ToastManager.show(StorageManager.getInstance().getContext(), "@string/$updateDialogSuccess", String.format(ResourceManager.getInstance().getStringForDefaultApp("@string/$updateDialogSuccess"), oldCsVersion, altVersionStr), Toast.LENGTH_LONG);
								}
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					// The cached entries, drawables and styles are dropped after the config set is
					// deployed, so the reloaded resources come from the newly deployed files
					// rather than the old cached ones.
					ResourceCache.getInstance().clearEntries();
					ResourceCache.getInstance().clearDrawables();

					ResourceCache.getInstance().clearStyles();
					
					((LayoutActivity)StorageManager.getInstance().getContext()).reload();
					
				} catch (Exception e) {
					// A failure in deploying, clearing or reloading lands here, so any later steps
					// are skipped and the dialog simply closes.
					e.printStackTrace();
				}
			    
			}
		});

		// The "later" button has an empty listener. It only dismisses the dialog, and the
		// five-minute window still holds back a new one.
		alertDialogBuilder.setNegativeButton(ResourceManager.getInstance().getStringForDefaultApp("@string/$updateDialogButtonLater"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		DialogHelper.updateDialog = alertDialogBuilder.create();
        
		try {
            DialogHelper.updateDialog.show();
            // The timestamp is set only after show() succeeds, so a failed show does not start the
            // five-minute window.
            DialogHelper.lastUpdateDialogTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The HTML message is converted to plain text before logging, with line breaks flattened.
        Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "showUpdateDialog(): "+ 
                Html.fromHtml(String.format(ResourceManager.getInstance().getStringForDefaultApp("@string/$updateDialogMessage"), oldCsVersion, altVersionStr)).toString().replace("\n", " "));

	}	
    
    public static HashSet<ProgressDialog> progressDialogs = new HashSet<ProgressDialog>();

    /**
     * Shows a screen blocking progress dialog with a cancel button.
     */
    public static ProgressDialog createProgressDialogWithButton(Context ctx, final String dialogTitle, int dialogStyle,
            boolean indeterminate, int initialProgress, int max,
        android.content.DialogInterface.OnClickListener listener
    ) {
        
        // Any failure while building returns null, so callers must check for null before calling
        // updateProgress or dismissProgressDialog.
        try {
            
            final Context ctxF = ctx;
            
            ProgressDialog dialog = new ProgressDialog(ctxF);     
                                        
            // Turn escaped line breaks into real ones
            String title = dialogTitle.replace("\\n", "\n");
                
            dialog.setMessage(title);
            dialog.setIndeterminate(indeterminate);
            dialog.setProgressStyle(dialogStyle);
            dialog.setMax(max);
            dialog.setProgress(initialProgress);
            // A non-cancelable dialog ignores the back key, so the cancel button and its listener
            // are the only way for the user to close it.
            dialog.setCancelable(false);
            // The button label comes from a default-app string, and clicks go to the caller's
            // listener.
            dialog.setButton(ResourceManager.getInstance().getStringForDefaultApp("@string/$photoServiceCancelDialog"), listener);
                
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Returned even when show() threw, so the caller still holds a dialog that may not be
            // on screen.
            return dialog;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Same as createProgressDialogWithButton but with no button. The dialog can only be closed
     * from code, for example through dismissProgressDialog.
     */
    public static ProgressDialog createProgressDialog(Context ctx, final String dialogTitle, int dialogStyle,
    boolean indeterminate, int initialProgress, int max
    ) {
        
        try {
            
            final Context ctxF = ctx;
            
            ProgressDialog dialog = new ProgressDialog(ctxF);     
            
            // Turn escaped line breaks into real ones
            String title = dialogTitle.replace("\\n", "\n");
                
            dialog.setMessage(title);
            dialog.setIndeterminate(indeterminate);
            dialog.setProgressStyle(dialogStyle);
            dialog.setMax(max);
            dialog.setProgress(initialProgress);
            dialog.setCancelable(false);
            
            try {
            	                
            	dialog.show();
	
            	
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return dialog;
        } catch (Exception e) {
            return null;
        }
    }
    

    /**
     * Sets both values on the dialog. The caller must pass a non-null dialog, because nothing here
     * checks for null.
     */
    public static void updateProgress(ProgressDialog progressDialog, int currentProgress, int max) {
        // When progress runs past max, both values are first reset to zero before the new ones are
        // applied. For example, current 150 with max 100 ends as max 100 and progress 150.
        if (currentProgress > max) {
            progressDialog.setMax(0);
            progressDialog.setProgress(0);
        }
        // A max of zero is raised to one, so a call of 0 of 0 is shown as 0 of 1.
        progressDialog.setMax(max == 0 ? 1 : max);
        progressDialog.setProgress(currentProgress);
    }

    /**
     * Returns true only when the dialog was actually dismissed. A null dialog, a destroyed
     * StorageManager activity, a dialog that is not showing, or any exception all give false.
     */
    public static boolean dismissProgressDialog(ProgressDialog pDialog) {
        boolean ret = true;
        try {
            // The destroyed check is made on the StorageManager context, not on the context the
            // dialog was created with.
            if ((pDialog != null) && (!((Activity) StorageManager.getInstance().getContext()).isDestroyed()) && pDialog.isShowing()) {
                pDialog.dismiss();
                ret = true;
            } else {
                ret = false;
            }
        } catch (Exception e) {
            // A StorageManager context that is not an Activity makes the cast throw. That case
            // ends here and is reported as not dismissed.
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }
    
    /**
     * Asks the user to allow or refuse backup. The dialog is non-cancelable, so one of the two
     * buttons sets BackupManager.backupAllowed before it closes.
     */
    public static void showRestorationDialog() {

    	MaterialAlertDialogBuilder alertDialogBuilder = null;

        alertDialogBuilder = new MaterialAlertDialogBuilder(StorageManager.getInstance().getContext(), R.style.MaterialAlertDialogStyle);
		alertDialogBuilder.setCancelable(false);
	    alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
	    alertDialogBuilder.setTitle((CharSequence) Html.fromHtml(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxRestorationDialogTitle")));
        alertDialogBuilder.setMessage((CharSequence) Html.fromHtml(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxRestorationDialogMessage")));
	    alertDialogBuilder.setPositiveButton(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxRestorationDialogYes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    							
					try {
						// Yes turns backups on through the shared static flag on BackupManager.
						BackupManager.backupAllowed = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
			    
			}
		});

		alertDialogBuilder.setNegativeButton(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxRestorationDialogNo"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// No turns the same flag off.
						BackupManager.backupAllowed = false;
					}
				});

		AlertDialog alert = alertDialogBuilder.create();
        
		try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

	}	
    
    /**
     * Pauses on a breakpoint until the user presses Continue. Continue then resumes the actions
     * the resolver kept pending, against the given view. There is no other button and the dialog
     * is non-cancelable.
     */
    public static void showBreakPointDialog(final View view, final ActionResolver resolver, String label) {

    	MaterialAlertDialogBuilder alertDialogBuilder = null;

        alertDialogBuilder = new MaterialAlertDialogBuilder(StorageManager.getInstance().getContext(), R.style.MaterialAlertDialogStyle);
		alertDialogBuilder.setCancelable(false);
	    alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
	    alertDialogBuilder.setTitle((CharSequence) Html.fromHtml(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxBreakPointDialogTitle")));
        		
	    // An empty label shows the default breakpoint message parsed as HTML. Any other label is
	    // shown as plain text.
	    if (label.equals("")) {
	    	 alertDialogBuilder.setMessage((CharSequence) Html.fromHtml(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxBreakPointDialogMessage")));
	    } else {
	    	 alertDialogBuilder.setMessage(label);
	    }
	    
	    alertDialogBuilder.setPositiveButton(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxBreakPointDialogContinue"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
							
				// The plain Handler is tied to the looper of the thread running onClick, and the
				// work is then handed to the current LayoutActivity's UI thread.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
				
						// With no current LayoutActivity, nothing is resumed and the pending
						// actions stay stored on the resolver.
						if (LayoutActivity.currentActivity != null) {
							LayoutActivity.currentActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									// Blocks on the resolver are cleared before resuming, so the
									// resumed actions are not held back again at once.
									resolver.clearBlocks();
									
									if (resolver.pendingActions != null) {
										
										//Get Execution Stack
										WidgetDataNodeList wdList = new WidgetDataNodeList(resolver.pendingActions);
										// The field is cleared before runActions, so the same list
										// is not resumed twice, and anything stored there during
										// the resumed run is kept.
										resolver.pendingActions = null;
										
										//Continue interrupted execution
										resolver.runActions(wdList, view);
									}
									
								}
							});
							
						}
					}
					
				});
					        
			}
		});
	    
		AlertDialog alert = alertDialogBuilder.create();
        
		try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

	}
   
    /**
     * Passes a null context, so the dialog is built on the StorageManager context.
     */
    public static AlertDialog showSingleChoiceDialog(final String msg, int iconResId, String title, final String ok, final DialogInterface.OnClickListener listener) {
        return showSingleChoiceDialogInContext(null, msg, iconResId, title, ok, listener); 
    }   
    
    public static AlertDialog showSingleChoiceDialogInContext(Context ctx,final String msg, int iconResId, String title, final String ok, final DialogInterface.OnClickListener listener) {

        // A null ctx falls back to the StorageManager context, and a given one is used as is.
        MaterialAlertDialogBuilder dlg_builder = new MaterialAlertDialogBuilder(((ctx == null) ? StorageManager.getInstance().getContext() : ctx), R.style.MaterialAlertDialogStyle);
        dlg_builder.setMessage((CharSequence) Html.fromHtml(msg))
                .setCancelable(false)
                .setPositiveButton(ok,listener);
        if (title != null)
            dlg_builder.setTitle(title); 
        
        if (iconResId != -1) {
            // The icon is always loaded through the StorageManager context's resources, even when
            // another ctx was given.
            Drawable d = StorageManager.getInstance().getContext().getResources().getDrawable(iconResId);
            if (d != null) {
                dlg_builder.setIcon(d);
            }
        }
        
        AlertDialog alert11 = dlg_builder.create();
        
        // As in buildErrorDialog, showing depends on the application being active, but the dialog
        // is returned either way.
        if (ObrolioLauncherApplication.isAppActive()) {
            try {
                alert11.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "showSingleChoiceDialog(): "+ msg.replace("\n", " "));
        
        return alert11;
    }
    
    /**
     * Offers to open the system location source settings. The negative button only closes the
     * dialog.
     */
    public static void showGpsModuleDialog() {

    	MaterialAlertDialogBuilder alertDialogBuilder = null;

        alertDialogBuilder = new MaterialAlertDialogBuilder(StorageManager.getInstance().getContext(), R.style.MaterialAlertDialogStyle);
		alertDialogBuilder.setCancelable(false);
	    alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
	    alertDialogBuilder.setTitle((CharSequence) Html.fromHtml(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGpsModuleDialogTitle")));
        alertDialogBuilder.setMessage((CharSequence) Html.fromHtml(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGpsModuleDialogMessage")));
	    alertDialogBuilder.setPositiveButton(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGpsModuleDialogYes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
							
					try {
						// Starts the settings screen from the StorageManager context. If no
						// activity can handle the intent, the exception is caught and printed.
						Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						StorageManager.getInstance().getContext().startActivity(intent); 
					} catch (Exception e) {
						e.printStackTrace();
					}
				    
			}
		});

		alertDialogBuilder.setNegativeButton(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGpsModuleDialogNo"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
					}
				});

		AlertDialog alert = alertDialogBuilder.create();
        
		try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

	}	
    
}
