package com.obrolio.widgets.configuration;

import com.obrolio.storage.GnValue;

/**
 * Widgets which are expected to participate in the data exchange between the controller and view
 * have to implement this interface. This interface defines the basic methods which are used to read
 * from and write data to the widget.
 */
public interface GnWidgetDataChanges {

    /**
     * This method is used to write data (aka {@link GnValue data value}) to a ObroLio widget.
     *
     * @param dataValue Payload data in the form of a {@link GnValue}.
     *
     * @return Success flag. {@code false} on unsuccessfully processing.
     */
    boolean setData(GnValue dataValue);

    /**
     * Provides a way to add a {@link GnValue value} to the data contained in the widget.
     *
     * @param gnValue the {@link GnValue} to be added
     * @return <b>true</b> if it could be added to the contained data of the widget, else <b>false</b>
     */
    boolean addData(GnValue gnValue);

    /**
     * This method is used to read data (aka {@link GnValue data value}) from a ObroLio widget.
     *
     * @return {@link GnValue data value} of the widget.
     * @see #setData(GnValue)
     */
    GnValue getData();

}
