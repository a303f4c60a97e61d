/*
 * Shows whether a host is reachable by switching the view's background image, and polls that host
 * on a timer. setupWidget starts the loop by posting repRunnable. Each run launches an
 * AsyncHostCheck on the application executor and reposts itself on serverCheckHandler. The check's
 * answer arrives in onHostChecked, which picks the available or unavailable image.
 * serverCheckHandler is the shared on/off switch: it is non-null while polling and cleared by
 * removeWidget. The interval and image names come in as layout attributes through
 * invokeObrolioMethod, so they must be set before setupWidget runs.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.ActionResolver;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.resources.ResourceManager;
import com.obrolio.services.address.AsyncHostCheck;
import com.obrolio.services.async.HostCheckCallback;
import com.obrolio.utils.NetworkUtils;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.Map;

public class GnServerStatus extends ImageView implements HostCheckCallback, GnWidgetLifeCycle {

    /**
     * Resource names passed to ResourceManager.loadDrawable; a null or empty name leaves the
     * background as it is for that result.
     */
    private String availableHostImg;
    private String unavailableHostImg;
    /**
     * Seconds between checks; a value of -1 turns polling off in setupWidget.
     */
    int checkInterval;
    int orientation;
    Context context;
    /**
     * Non-null only while polling runs; it doubles as the stop flag read by repRunnable and
     * onHostChecked.
     */
    public Handler serverCheckHandler;

    // checks the host and reschedules itself every checkInterval seconds until the handler is cleared
    public Runnable repRunnable = new Runnable() {
        @Override
        public void run() {
            if(serverCheckHandler != null) {
                new AsyncHostCheck(context,GnServerStatus.this, false).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), "");
                // Seconds are converted to milliseconds, so a checkInterval of 30 reposts after 30
                // * 1000 = 30000 ms. The first run is posted on the view itself by setupWidget;
                // later runs go through serverCheckHandler.
                serverCheckHandler.postDelayed(this, checkInterval *1000);
            }
        }
    };

    public GnServerStatus(Context context, int orientation)
    {
        super(context);
        this.context = context;
        this.orientation = orientation;
    }

    public GnServerStatus(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        this.context = context;
    }

    public void setCheckInterval( Integer checkInterval){
        this.checkInterval = checkInterval;
    }

    /**
     * Null is stored as an empty string, which onHostChecked treats as no image.
     */
    public void sets_setAvailableBackground(SpannableStringBuilder attValue)
    {
        this.availableHostImg = attValue != null ? attValue.toString() : "";
    }

    public void sets_setUnavailableBackground(SpannableStringBuilder attValue)
    {
        this.unavailableHostImg = attValue != null ? attValue.toString() : "";
    }


    @Override
    public void setupWidget()
    {
        // Without a network nothing is scheduled, and the handler check keeps a second call from
        // starting a second loop.
        if (NetworkUtils.isNetworkConnected())
        {
            if (serverCheckHandler == null){
                if (checkInterval == -1){
                    return;
                }
                serverCheckHandler = new Handler();
                postDelayed(repRunnable, 0);
            }
        }
    }

    @Override
    public void removeWidget() {
            // Clearing the handler stops the loop: a posted run sees null and neither checks nor
            // reschedules, and the answer of a check still under way is dropped (onHostChecked).
            serverCheckHandler = null;
    }

    @Override
    public boolean invokeObrolioMethod(String attribute, View layout, String methodName, String value, XmlLayoutInflater layoutInflater)
    {
        switch (methodName) {
            // Integer.parseInt throws NumberFormatException for a non-numeric value. Any method
            // name other than these three returns false.
            case "gn:checkInterval": setCheckInterval(Integer.parseInt(value)); return true;
            case "gn:s_setAvailableBackground": sets_setAvailableBackground(new SpannableStringBuilder(value)); return true;
            case "gn:s_setUnavailableBackground": sets_setUnavailableBackground(new SpannableStringBuilder(value)); return true;
        }
        return false;
    }


    @Override
    public void onHostChecked(Integer status)
    {
        // removed (its activity destroyed): its images may not be found in the app now current
        if (serverCheckHandler == null) return;
        // Only exactly 200 counts as available; any other code or a null status shows the
        // unavailable image. A null status fails the comparison.
        boolean isSuccessful = (status != null && status == 200);


        if(isSuccessful) {
            if(availableHostImg != null && availableHostImg.length() > 0) {
                setBackground(ResourceManager.getInstance().loadDrawable(availableHostImg).getDrawable());
            }
        }else {
            if(unavailableHostImg != null && unavailableHostImg.length() > 0) {
                setBackground(ResourceManager.getInstance().loadDrawable(unavailableHostImg).getDrawable());
            }
        }
    }

    /**
     * Follow-up checks, back navigation and the configuration hooks below do nothing here or
     * return null.
     */
    @Override
    public void isFollowUpCheck(Integer checkID) {

    }

    @Override
    public void backLoad() {

    }

    @Override
    public Map layoutConfiguration()
    {
        return null;
    }

    @Override
    public Map storageConfiguration()
    {
        return null;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver eventHandlerReference) {

    }

    @Override
    public void onAllMethodsInvoked(View layout) {

    }

    @Override
    public void onSetTagComplete(Object layout) {

    }
}
