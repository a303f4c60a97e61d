/*
 * A labelled list of Detail entries, one level of the Section, Item, Group, Detail tree. The list
 * reference is kept as passed and is null until set.
 */
package com.talrovik.inviu.ag.config.model;

import java.util.List;

public class Group {

    private String label;
    private List<Detail> attributes;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Detail> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Detail> attributes) {
        this.attributes = attributes;
    }

}
