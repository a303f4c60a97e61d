/*
 * Abstract menu type for entries that also carry required uploadType and fileType attributes;
 * subclasses build a TableDataMenuItem and can call setTypeOnItem to copy both values onto it.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.TableDataMenuItem;

import org.simpleframework.xml.Attribute;

public abstract class TableDataMenuType extends TableMenuType {

	@Attribute(name = "uploadType", required = true)
	private String uploadType;

	@Attribute(name = "fileType", required = true)
	private String fileType;

	public void setUploadType(String uploadType) {
		this.uploadType = uploadType;
	}

	public String getUploadType() {
		return uploadType;
	}

	/**
	 * Reads through the getters, so a subclass overriding them changes what is copied.
	 */
	protected void setTypeOnItem(TableDataMenuItem item) {
		item.setUploadType(getUploadType());
		item.setFileType(getFileType());
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

}
