/*
 * Declares a single callback, onOrientationChange, for widgets to implement.
 */
package com.obrolio.widgets.configuration;

public abstract interface GnWidgetOrientationChange {

    void onOrientationChange();

}
