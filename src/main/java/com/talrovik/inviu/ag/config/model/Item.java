/*
 * A named Item that holds its Group list in nodes. Like the other model beans, it keeps the list
 * reference as given, null until set.
 */
package com.talrovik.inviu.ag.config.model;

import java.util.List;

public class Item {

    private String name;
    private List<Group> nodes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Group> getNodes() {
        return nodes;
    }

    public void setNodes(List<Group> nodes) {
        this.nodes = nodes;
    }

}
