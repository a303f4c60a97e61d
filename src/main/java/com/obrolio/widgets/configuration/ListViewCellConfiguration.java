package com.obrolio.widgets.configuration;

/**
 * This interface provides a way to set a value on a {@link android.view.View} which can be retrieved
 * or cleared after the initial setting has been made.
 */
public interface ListViewCellConfiguration {
    <T> void setData(T value);

    /**
     * Returns an identifier string for the cell.
     */
    String getStringId();

    <T> T getData();

    /**
     * Clears the value that was set through setData.
     */
    void clearData();
}
