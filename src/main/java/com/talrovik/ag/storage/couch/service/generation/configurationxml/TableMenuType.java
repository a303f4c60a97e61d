/*
 * Abstract base of the table menu entries read from XML, which also carries Jackson type
 * information so the same objects can be read from JSON. toTableMenuItem is a template: the
 * subclass supplies the item through createTableMenuItem, and this class fills in the type, label,
 * localized names and row contexts.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.TableMenuItem;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * Jackson picks the subclass from the existing "type" property, whose value comes from getSubType,
 * so each subclass's getSubType has to return the name registered here for it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = TableMenuType.PARAM_SUBTYPE)
@JsonSubTypes({ @JsonSubTypes.Type(value = ImportTableMenuType.class, name = "importMenu"),
	@JsonSubTypes.Type(value = ExportTableMenuType.class, name = "exportMenu"),
	@JsonSubTypes.Type(value = FunctionTableMenuType.class, name = "functionMenu") })
public abstract class TableMenuType {

	public static final String PARAM_SUBTYPE = "type";

	@Attribute(name = "label", required = true)
	private String label;

	@JsonProperty(PARAM_SUBTYPE)
	public abstract String getSubType();

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public TableMenuItem toTableMenuItem(GenerationConfiguration configuration) {
		TableMenuItem tableMenuItem = createTableMenuItem();
		tableMenuItem.setType(getSubType());
		tableMenuItem.setLabel(label);
		// The label string is used as the lookup key for its localized values.
		Map<String, String> labelI18n = configuration.getLocalizedValues(label);
		tableMenuItem.setNameI18n(labelI18n);
		tableMenuItem.setRowContexts(nullableRowContexts());
		return tableMenuItem;
	}

	// An empty list is turned into null, so items without row contexts carry null rather than an
	// empty list; it goes through getRowContexts so an override is honoured.
	private List<String> nullableRowContexts() {
		if (getRowContexts().isEmpty()) {
			return null;
		} else {
			return getRowContexts();
		}
	}

	// Wrapped in a rowContexts element; when absent the initializer keeps an empty list.
	@ElementList(name = "rowContexts", entry = "rowContext", required = false)
	private List<String> rowContexts = new ArrayList<>();

	public List<String> getRowContexts() {
		return rowContexts;
	}

	public void setRowContexts(List<String> rowContexts) {
		this.rowContexts = rowContexts;
	}

	protected abstract TableMenuItem createTableMenuItem();
}
