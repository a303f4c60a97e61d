package com.talrovik.ag.storage.api.entity;

/**
 * Adds a supportsMultiple flag, false by default, to TableDataMenuItem.
 */
public class ImportTableMenuItem extends TableDataMenuItem {

    private boolean supportsMultiple = false;

    public boolean isSupportsMultiple() {
        return supportsMultiple;
    }

    public void setSupportsMultiple(boolean supportsMultiple) {
        this.supportsMultiple = supportsMultiple;
    }
    
    /**
     * Empty body, so nodes passed to accept are ignored for this item type.
     */
    @Override
    public void accept(final String node) {
    }
}
