/*
 * Abstract base holding the action, predicate and mainUserRecordsFiltered attributes that the
 * data, role and user record filter types read and copy into their filter entities.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import org.simpleframework.xml.Attribute;

public abstract class RecordAccessFilterType {

	@Attribute(name = "action", required = true)
	protected String action;

	@Attribute(name = "predicate", required = true)
	protected String predicate;

	/**
	 * Optional; when the attribute is absent the initializer keeps it false.
	 */
	@Attribute(name = "mainUserRecordsFiltered", required = false)
	protected boolean mainUserRecordsFiltered = false;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getPredicate() {
		return predicate;
	}

	public void setPredicate(String predicate) {
		this.predicate = predicate;
	}

    public boolean isMainUserRecordsFiltered() {
        return mainUserRecordsFiltered;
    }

    public void setMainUserRecordsFiltered(boolean sameUserRecordsFiltered) {
        this.mainUserRecordsFiltered = sameUserRecordsFiltered;
    }

}
