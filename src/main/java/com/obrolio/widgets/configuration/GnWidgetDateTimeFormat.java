package com.obrolio.widgets.configuration;

/**
 * This interface serves to capability definition of (date) widgets to format their content into
 * specific formats.
 */
public interface GnWidgetDateTimeFormat {

    /**
     * Sets the format the widget uses for its date or time content.
     */
    void setDateTimeFormat(String dateTimeFormat);

}
