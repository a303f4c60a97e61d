/*
 * Maps a CouchDB document to and from JSON through Jackson, keeping the reserved _id, _rev,
 * _attachments and _deleted properties in typed fields. Any JSON property without a field goes
 * into a lazily created map, and that map is written back out as top-level properties. Subclasses
 * supply the "$type" value through getType.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Common properties for database storage {@link AgUser} and its entities
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class AbstractAgDocument implements AgCouchDbDocument {

	public static final String PARAM_TYPE = "$type";

	@JsonProperty("_id")
	private String id;

	@JsonProperty("_rev")
	private String revision;

	@JsonProperty("_attachments")
	private Map<String, Attachment> attachments;

	@JsonProperty("_deleted")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private Boolean deleted;

	private Map<String, Object> anonymous;

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Changes doc id. Once set, the id cannot be changed to another value.
	 */
	@Override
	public void setId(final String id) {
		// Setting the same id again does nothing, and setting a different one after an id exists
		// throws. A null or empty id on a fresh document leaves it null, so a later call can still
		// set it.
		if (this.id != null && this.id.equals(id)) {
			return;
		}
		if (this.id != null) {
			throw new IllegalStateException("cannot set id, id already set");
		}
		if(StringUtils.isNotEmpty(id)) {
			this.id = id;
		}
	}

	@Override
	public String getRevision() {
		return revision;
	}

	@Override
	public void setRevision(final String revision) {
		// A null or empty revision is ignored, so an existing revision is never cleared by it.
		if(StringUtils.isEmpty(revision)) {
			return;
		}
		this.revision = revision;
	}

	@Override
	public Map<String, Attachment> getAttachments() {
		return attachments;
	}

	void setAttachments(final Map<String, Attachment> attachments) {
		this.attachments = attachments;
	}

	@Override
	public void setDeleted(Boolean deletedValue) {
		// Only TRUE is stored; false and null both become null, so under NON_NULL inclusion
		// _deleted is written only for deleted documents.
		this.deleted = Boolean.TRUE.equals(deletedValue) ? Boolean.TRUE : null;
	}

	@Override
	public Boolean getDeleted() {
		return deleted;
	}

	@JsonAnyGetter
	public Map<String, Object> getAnonymous() {
		return  anonymous();
	}

	@JsonAnySetter
	public void setAnonymous(String key, Object value) {
		// "$type" comes from getType, so storing it here too would write it twice.
		if (key.equals(PARAM_TYPE)) {
			return;
		}

		anonymous().put(key, value);
	}

	@JsonProperty(PARAM_TYPE)
	public abstract String getType();

	/**
	 * The map is created on first use, so getAnonymous never returns null.
	 */
	private Map<String, Object> anonymous() {
		if(anonymous == null) {
			anonymous = new HashMap<>();
		}
		return anonymous;
	}
}
