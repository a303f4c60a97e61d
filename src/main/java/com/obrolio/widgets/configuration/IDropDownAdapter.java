package com.obrolio.widgets.configuration;

import com.obrolio.entities.DropdownData;

import java.util.List;

/**
 * Provides the data source of a drop down list.
 */

public interface IDropDownAdapter {
    /**
     * @return source data for the drop down list displayed to the user
     */
    List<DropdownData> getData();
}
