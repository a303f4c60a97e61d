/*
 * Writes a Column as one JSON object with a fixed set of scalar fields, followed by up to four
 * optional sections: settings, nameI18n, onSetActions and customStyles. serialize only delegates
 * to writeColumn, which is public so a column can also be written into an already open generator.
 */
package com.talrovik.inviu.json;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Style;
import com.talrovik.ag.storage.api.entity.ValueSetAction;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implementation of serializer that writes a column as a JSON object.<br>
 * 
 */
public class ColumnSerializer extends JsonSerializer<Column> {
    /**
     * {@inheritDoc}
     */
    @Override
    public void serialize(Column value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException, JsonProcessingException {
        writeColumn(value, gen, serializers);
    }

    /**
     * @param column Column
     * @param gen Json Generator
     * @param serializers Serializer Provider
     * @throws IOException if an error occurs when writes the column
     */
    public void writeColumn(Column column, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        gen.writeStringField("dataTypeDefinitionId", column.getDataTypeDefinitionId());
        gen.writeStringField("name", column.getName());
        gen.writeStringField("field", column.getField());
        gen.writeStringField("id", column.getId());
        gen.writeBooleanField("unique", column.isUnique());
        // getRequired() and getVisibility() are dereferenced without a check, so a column with
        // either one null throws NullPointerException.
        gen.writeStringField("required", column.getRequired().value());
        gen.writeBooleanField("hidden", column.isHidden());
        gen.writeStringField("visibility", column.getVisibility().value());
        // Settings are skipped only when the map is null; an empty map still writes "settings":{}.
        // Each value goes through writeObjectField, so nested maps or beans are serialized by the
        // generator's codec.
        if (column.getSettings() != null) {
            Map<String, Object> settings = column.getSettings();
            gen.writeObjectFieldStart("settings");
            for (Entry<String, Object> prop : settings.entrySet()) {
                gen.writeObjectField(prop.getKey(), prop.getValue());
            }
            gen.writeEndObject();
        }
        // Follows the same rule as settings: the object is written whenever the map is non-null,
        // even if it is empty.
        if (column.getNameI18n() != null) {
            Map<String, String> i18n = column.getNameI18n();
            gen.writeObjectFieldStart("nameI18n");
            for (Entry<String, String> intern : i18n.entrySet()) {
                gen.writeObjectField(intern.getKey(), intern.getValue());
            }
            gen.writeEndObject();
        }
        // Unlike the maps, the lists are omitted when they are null or empty, so an empty
        // onSetActions list writes no key at all.
        if (CollectionUtils.isNotEmpty(column.getOnSetActions())) {
            gen.writeArrayFieldStart("onSetActions");
            for (ValueSetAction valueSet : column.getOnSetActions()) {
                gen.writeObject(valueSet);
            }
            gen.writeEndArray();
        }
        if (CollectionUtils.isNotEmpty(column.getCustomStyles())) {
            gen.writeArrayFieldStart("customStyles");
            for (Style style : column.getCustomStyles()) {
                gen.writeObject(style);
            }
            gen.writeEndArray();
        }
        // Closes the object opened at the start; each optional section closes its own object or
        // array first, so the output stays balanced.
        gen.writeEndObject();
    }
}
