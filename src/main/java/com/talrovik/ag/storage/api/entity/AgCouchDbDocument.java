package com.talrovik.ag.storage.api.entity;

import java.util.Map;

/**
 * Base interface for couch db documents
 */
public interface AgCouchDbDocument {

	/**
	 * Gets document id
	 * 
	 * @return document id
	 */
	String getId();

	/**
	 * Set couch db doc id
	 * 
	 * @param id
	 *            ID of couch db document
	 */
	void setId(final String id);

	/**
	 * Gets document revision
	 * 
	 * @return document revision
	 */
	String getRevision();

	/**
	 * Set couch db doc revision
	 * 
	 * @param revision
	 *            REVISION of couch db document
	 */
	void setRevision(final String revision);
	
	/**
	 * Attachments map keyed by name; may be null when none were set.
	 */
	Map<String, Attachment> getAttachments();
	
	/**
	 * Implementations may store only a true flag, as AbstractAgDocument does.
	 */
	void setDeleted(Boolean deleted);
	
	Boolean getDeleted();
}
