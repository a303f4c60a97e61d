package com.obrolio.widgets.configuration;

import com.obrolio.storage.GnValue;

/**
 * This class defines what a widget has to implement in order to cover the selection widget behaviour.
 */
public interface GnSelectionWidget {

    /**
     * This method is supposed to get the {@code selection value} from the given {@code value}
     * parameter and to search the selectable items for one which is matching this value.
     * When matching is successful, the underlying method is to present this item, i.e. position the
     * selection on that item.
     *
     * @param value Selection item to be found and presented.
     *
     * @return Flag to signal whether or not matching and selection was successful.
     */
    boolean setSelectedItem(GnValue value);

    /**
     * This method is supposed to get a position represented by the {@code position} parameter
     * and to position the selection on that item within it's range.
     *  @param position Zero-based position of the selectable item to be presented.
     *
     * @return Flag to signal whether or not the presentation of the requested item went flawlessly.
     */
    boolean setSelectedItem(int position);

    /**
     * This method is used to query the current state of the flag to signal whether item selection
     * events shall be processed further or be ignored.
     *
     * @return {@code true} in case of explicitly disabled selection flag, {@code false} otherwise.
     */
    boolean isDisableItemSelectEventState();

    /**
     * Used to define whether item selection events shall be processed further or be ignored.
     *
     * @param disableItemSelectEventState Flag to signal, whether item selection events shall be processed
     * further ({@code false}) or be ignored ({@code true}).
     */
    void setDisableItemSelectEventState(boolean disableItemSelectEventState);

}
