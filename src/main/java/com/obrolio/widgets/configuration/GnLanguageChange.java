package com.obrolio.widgets.configuration;

/**
 * Used in widgets which show text on the user interface that should be translated from one
 * language to another when the language changes.
 */
public interface GnLanguageChange {

    /**
     * Call this method if the language has changed.
     * In order to ensure that the displayed UI is refreshed, call {@link android.view.View#postInvalidate()}.
     */
    void onLanguageChange();

}
