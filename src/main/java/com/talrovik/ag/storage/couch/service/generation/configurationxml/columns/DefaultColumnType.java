/*
 * Adds the required, unique and unique-key settings shared by the input column types on top of
 * BaseColumnType. Subclasses pass their type name to the public constructor. toColumn then extends
 * the Column built by the superclass with these three values.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * Common column configuration model for input column types.
 */
public abstract class DefaultColumnType extends BaseColumnType {
    /**
     * Read from an attribute on the column element, and NONE when the attribute is absent.
     */
    @Attribute(name = "required", required = false)
    protected Column.RequiredValidationModel required = Column.RequiredValidationModel.NONE;
    /**
     * Null when the attribute is absent, which isUnique reports as false.
     */
    @Attribute(name = "unique", required = false)
    protected Boolean unique;
    @ElementList(entry = "name", name = "uniqueKeys", required = false)
    protected List<String> uniqueKeys;

    private DefaultColumnType() {
        super(null);
    }

    /**
     * Constructor.
     *
     * @param type column type
     */
    public DefaultColumnType(String type) {
        super(type);
    }

    public Column.RequiredValidationModel getRequired() {
        return required;
    }

    public void setRequired(Column.RequiredValidationModel required) {
        this.required = required;
    }

    public boolean isUnique() {
        return Boolean.TRUE.equals(unique);
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public List<String> getUniqueKeys() {
        return uniqueKeys;
    }

    public void setUniqueKeys(List<String> uniqueKeys) {
        this.uniqueKeys = uniqueKeys;
    }

    @Override
    public Column toColumn(GenerationConfiguration localizationProvider) {
        // The superclass builds the Column first, and these three values are applied to it
        // afterwards.
        Column result = super.toColumn(localizationProvider);
        result.setRequired(getRequired());
        result.setUnique(isUnique());
        // The list is passed on as held, so it is null when no uniqueKeys element was present.
        result.setUniqueKeys(getUniqueKeys());

        return result;
    }
}
