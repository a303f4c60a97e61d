/*
 * Adapts BarcodeScanService to the widget callback style. The constructor sets the request code
 * and loads the scanner's localized texts. dispatchIntent turns the result intent into a Bundle
 * for the BundleCallback, then lets the base class handle the intent and stops the service.
 */
package com.obrolio.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obrolio.android.qrcodeservice.BarcodeScanService;
import com.obrolio.resources.ResourceManager;
import com.obrolio.services.async.BundleCallback;

/**
 * Starts the barcode scanner for a widget and hands the scanned value back to it as the "QR" entry
 * of a Bundle. The host activity passes the scanner's result intent to dispatchIntent.
 */
public class QrCodeService extends BarcodeScanService {

    private final BundleCallback callback;

    public QrCodeService(Context context, String serviceCode, int requestCode, BundleCallback callback) {
        super(context, serviceCode);
        setRequestCode(requestCode);
        this.callback = callback;
        // The texts are read once here, so a later language change needs another call to
        // fireStartCallbacks.
        fireStartCallbacks();
    }

    /**
     * A result without the scanned value ("resultDisplayValue") is passed on unanswered.
     */
    @Override
    public void dispatchIntent(Intent intent) {
        String value = intent.getStringExtra("resultDisplayValue");
        // A null callback is allowed; the value then goes only to the base class.
        if (value != null && callback != null) {
            Bundle bundle = new Bundle();
            bundle.putString("QR", value);
            callback.processFinish(bundle);
        }
        // The base class receives every result intent, after the callback has already run.
        super.dispatchIntent(intent);
        // The scan is over, so the next start launches the scanner again.
        stop();
    }

    /**
     * Takes the scanner's texts from the default app's strings in the current language.
     */
    public void fireStartCallbacks() {
        ResourceManager resources = ResourceManager.getInstance();
        setActionBarTitle(resources.getStringForDefaultApp("@string/$qrServiceActionBarTitle"));
        setPointCameraToastText(resources.getStringForDefaultApp("@string/$qrServicePointCamera"));
        setConfirmBarcodeButtonText(resources.getStringForDefaultApp("@string/$qrServiceConfirm"));
        setCancelBarcodeButtonText(resources.getStringForDefaultApp("@string/$qrServiceCancel"));
    }
}
