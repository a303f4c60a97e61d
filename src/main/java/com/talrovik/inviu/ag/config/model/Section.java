/*
 * Top of the model tree: a Section holds only its Item list, null until set.
 */
package com.talrovik.inviu.ag.config.model;

import java.util.List;

public class Section {

    private List<Item> items;

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

}
