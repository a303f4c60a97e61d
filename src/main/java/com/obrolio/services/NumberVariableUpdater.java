/*
 * Keeps a variable index, a pending result, a value and an encryption flag for callers through
 * plain accessors. On scan completion it resolves the override tag id to a storage variable and
 * stores the read status code there as a NUMBER. Only onScanCompleted touches storage; the other
 * members only hold state.
 */
package com.obrolio.services;

import android.content.Context;

import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.android.nfcservice.NfcForegroundService;
import com.obrolio.android.service.base.PauseAware;
import com.obrolio.entities.DataType;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.resources.ResourcePaths;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;

import java.util.AbstractMap;

/**
 * NFC service that, after a scan, writes the scan's result code into the storage variable named
 * by the override tag id.
 */
public class NumberVariableUpdater extends NfcForegroundService implements NfcForegroundService.OnScanListener, PauseAware {

    /**
     * -1 until setVariableIndex is called; initNfc only returns it.
     */
    private int variableIndex = -1;
    private AbstractMap.SimpleEntry<Integer, WidgetDataNode> pendingResult = null;
    private Object value = null;
    private boolean encryptionEnabled = false;

    private AbstractMap.SimpleEntry<Integer, WidgetDataNode> cachedResult = null;

    /**
     * @see NfcForegroundService#NfcForegroundService(Context)
     **/
    public NumberVariableUpdater(Context context) {
        super(context);
    }

    public int initNfc() {
        return variableIndex;
    }

    public void setVariableIndex(int variableIndex) {
        this.variableIndex = variableIndex;
    }

    private AbstractMap.SimpleEntry<Integer, WidgetDataNode> lastResult = null;

    public AbstractMap.SimpleEntry<Integer, WidgetDataNode> performFeedback() {
        return this.pendingResult;
    }

    public void setPendingResult(AbstractMap.SimpleEntry<Integer, WidgetDataNode> pendingResult) {
        this.pendingResult = pendingResult;
    }

    @Override
    public void onPause() {
    }

    public Object getSecurityMessage() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    public void setEncryptionEnabled(boolean encryptionEnabled) {
        this.encryptionEnabled = encryptionEnabled;
    }

    // Writes the scan's result code into the variable referenced by the override tag id
    @Override
    public void onScanCompleted(boolean scanSuccessful) {
        // replace removes every occurrence, not only a leading one. A name given with "@+id/",
        // with either resource prefix, or bare therefore maps to the same storage key.
        if(getOverrideTagId() != null){
            String id = getOverrideTagId()
                    .replace("@+id/", "")
                    .replace(ResourcePaths.variablePrefix, "")
                    .replace(ResourcePaths.stringPrefix, "");
            // Unknown names and a missing read status are ignored without notice. scanSuccessful
            // is never checked, so a failed scan still writes its status code.
            Variable varObj = StorageManager.getInstance().getVariables().get(id);

            if(varObj != null){
                if(getReadStatus() != null) {
                    GnValue value = new GnValue();
                    value.setDatatype(DataType.NUMBER);
                    // The stored number is the read status code, not the tag's content.
                    value.setValue(new DtNumber(getReadStatus().getCode()));
                    varObj.setData(value);
                }
            }
        }
    }
}
