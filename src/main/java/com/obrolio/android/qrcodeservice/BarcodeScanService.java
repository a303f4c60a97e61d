/*
 * Starts the live barcode scanning activity for the hosting Activity. The setters store options
 * that onStart copies into Intent extras, so they must be called before start(). The result comes
 * back through startActivityForResult to the host activity with requestCode; onStop does nothing.
 */
package com.obrolio.android.qrcodeservice;

import android.content.Context;
import android.content.Intent;

import com.obrolio.android.qrcodeservice.kotlin.LiveBarcodeScanningActivity;
import com.obrolio.android.service.base.ServiceBase;

public class BarcodeScanService extends ServiceBase  {

    private String statusMessage;
    private boolean torchEnabled = false;
    private String pointCameraToastText = null;
    private String actionBarTitle = null;
    private String confirmBarcodeButtonText = null;
    private String cancelBarcodeButtonText = null;
    /**
     * Defaults to 0; the host activity must match this code when it handles the scan result.
     */
    private int requestCode = 0;

    public BarcodeScanService(Context context, String serviceCode) {
        super(context, serviceCode);
    }

    @Override
    public void onStart() {
        Intent intent = new Intent(getContext(), LiveBarcodeScanningActivity.class);
        intent.putExtra("statusMessage", statusMessage);
        intent.putExtra("torchStatus", torchEnabled);
        intent.putExtra("pointCameraToastText", pointCameraToastText);
        intent.putExtra("actionBarTitle", actionBarTitle);
        intent.putExtra("confirmBarcodeButtonText", confirmBarcodeButtonText);
        intent.putExtra("cancelBarcodeButtonText", cancelBarcodeButtonText);
        // Needs the service to have been built with an Activity context, since getActivity returns
        // null otherwise.
        getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void onStop() {

    }

    public void setTorchEnabled(boolean enabled) {
        this.torchEnabled = enabled;
    }

    public void setPointCameraToastText(String value){
        this.pointCameraToastText = value;
    }

    public void setActionBarTitle(String value){
        this.actionBarTitle = value;
    }

    public void setConfirmBarcodeButtonText(String value){
        this.confirmBarcodeButtonText = value;
    }

    public void setCancelBarcodeButtonText(String value){
        this.cancelBarcodeButtonText = value;
    }

    public void setRequestCode(int value){
        this.requestCode = value;
    }
}
