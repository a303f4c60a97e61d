/*
 * Mutable holder for one query parameter's alias, name, type, condition and items, set through
 * setters. Only name and items can be read back, and setItems replaces the list that starts out
 * empty.
 */
package com.obrolio.storage.query;

import java.util.ArrayList;

public class QueryParams {
	String alias=null;
    String name=null;
    String type=null;
    String condition=null;
    ArrayList<String> items=new ArrayList();
    
    public void setType(String type) {
		this.type = type;
	}   
    
    public ArrayList<String> getItems() {
		return items;
	}    

    public void setItems(ArrayList<String> items) {
		this.items = items;
	}

    public void setName(String name) {
		this.name = name;
	}
    
    public String getName() {
		return name;
	}
    public void setAlias(String alias) {
		this.alias = alias;
	}

    public void setCondition(String condition) {
		this.condition = condition;
	}
}
