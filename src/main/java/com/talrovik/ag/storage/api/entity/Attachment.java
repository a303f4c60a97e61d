/*
 * Jackson-mapped, read-only attachment entry exposing its MIME type and byte length; unknown JSON
 * keys are skipped.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Entry of a document's "_attachments" map as stored by CouchDB.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment {

	@JsonProperty("content_type")
	private String contentType;

	@JsonProperty("length")
	private long contentLength;

	public String getContentType() {
		return contentType;
	}

	public long getContentLength() {
		return contentLength;
	}
}
