/*
 * WebView widget that shows a TEXT value either as a page loaded from a URL or as inline HTML.
 * setData keeps the value only when it is TEXT with a DtText payload; otherwise it clears the
 * stored value and loads an empty page. getData hands back whatever setData last stored. Browser
 * settings such as JavaScript, zoom and wide viewport are applied once, in each constructor.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * This class contains an Android WebView which loads either a URL or an HTML text that is set as
 * the widget's data.
 */
public class GnWebView extends WebView implements GnWidgetDataChanges, GnWidgetLifeCycle {
    /**
     * Last value accepted by setData, or null after a rejected one.
     */
    GnValue value;



    /**
     * textType is accepted but not used.
     */
    public GnWebView(Context context, int textType) {
        super(context);
        loadWebViewSettings();
    }

    public GnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadWebViewSettings();
    }

    private void loadWebViewSettings() {
        // Returning false keeps followed links loading inside this same WebView.
        this.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url)
            {
                return false; // Returning true means that application wants to leave the current WebView and handle the url itself, otherwise return false.
            }
        });
        this.getSettings().setJavaScriptEnabled(true);
        // Overview mode with a wide viewport fits pages to the view width; zoom works by gesture,
        // with the on-screen controls hidden.
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setSupportZoom(true);
        this.getSettings().setBuiltInZoomControls(true);
        this.getSettings().setDisplayZoomControls(false);
        this.getSettings().setUseWideViewPort(true);
    }

    @Override
    public void setupWidget() {

    }

    @Override
    public boolean setData(GnValue data) {
        // Get GnValue
        if(data != null && data.getDatatype() == DataType.TEXT && data.getValue(DtText.class) != null) {
            // Kept only when the value is TEXT and carries a DtText payload.
            this.value = data;
        } else {
            this.value = null;
        }
        // The empty default is not a valid URL, so a rejected value loads an empty HTML page. Text
        // that URLUtil accepts as a URL is loaded directly; other text is UTF-8 encoded to base64
        // so characters such as # or % survive loadData.
        String val = "";
        if (this.value != null && this.value.getValue(DtText.class).getText() != null) {
            val = this.value.getValue(DtText.class).getText();
        }
        // Set value
        if(!URLUtil.isValidUrl(val)) {
            // Load data string
            this.loadData(Base64.encodeToString(val.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
        } else {
            // Load url
            this.loadUrl(val);
        }
        // Applied on every call, whether or not the value was accepted.
        this.setInitialScale(1);
        // Always false, even when content was loaded, so the result can't serve as a success flag.
        return false;
    }

    /**
     * Returns the stored GnValue itself, which is null after a rejected setData.
     */
    @Override
    public GnValue getData() {
        // Return stored value
        return this.value;
    }

    @Override
    public boolean addData(GnValue value) {
        return false;
    }

    @Override
    public void backLoad() {
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver handler) {
    }

    @Override
    public void onSetTagComplete(Object value) {
    }

    @Override
    public void onAllMethodsInvoked(View parentView) {
    }

    @Override
    public void removeWidget() {
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public boolean invokeObrolioMethod(String widgetId, View view, String name, String value, XmlLayoutInflater xml) {
        // This widget handles no layout attributes.
        return false;
    }
}
