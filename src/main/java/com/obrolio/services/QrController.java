/*
 * Holds the QR directive switch. Its only directive, STOP, clears the registry's entire tertiary
 * listener map, dropping the entries of every widget at once.
 */
package com.obrolio.services;

import android.view.View;

import com.obrolio.actions.Action2;

import java.util.HashMap;

/**
 * QR directives. Instances are stored as values in the registry's tertiary listener map, keyed by
 * widget.
 */
public class QrController {

    public static void dispatch(Action2 action2, View source, HashMap<String, String> root, QrAction attr, String parameter) {
        switch (attr) {
            case STOP:
                ServiceRegistry.getInstance().getTertiaryListeners().clear();
                break;
        }
    }

    public enum QrAction {
        STOP
    }
}
