/*
 * Plain mutable holder of one column's id, data type, display name and width. Setters fill it and
 * getters read it back, with no checks between them.
 */
package com.obrolio.widgets.internal;

/**
 * Meta data of one column of a list or table widget, built by GnTableColumns from the
 * gn:data_columns_* attributes. A width of -1 means that no width was given.
 */
public class GnTableColumn {

	public enum WidthType {
		WEIGHT,
		WIDTH
	}

	private String id;
	/**
	 * Defaults to "text" when no type is set.
	 */
	private String dataType = "text";
	private String displayName;
	private int width = -1;
	/**
	 * Whether width is a weight or a fixed width; it is null until set and has no default.
	 */
	private WidthType widthType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public WidthType getWidthType() {
		return widthType;
	}

	public void setWidthType(WidthType widthType) {
		this.widthType = widthType;
	}
}
