/*
 * Builds a Jackson mapper for columns that leaves out null values, skips members declared by
 * EmptyStub, and routes the column-related types through the custom handlers in one module. The
 * constructor sets these options first, then fills the module through registerHandlers and
 * registers it. Subclasses can override registerHandlers to add handlers, but it runs inside this
 * constructor, before any subclass field initializers.
 */
package com.talrovik.inviu.json;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Column.RequiredValidationModel;
import com.talrovik.ag.storage.api.entity.Column.Visibility;
import com.talrovik.ag.storage.api.entity.TableMenuItem;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumberSign;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Provides object mapper that is able to serialize and deserialize columns
 * to JSON format.<br>
 * 
 */
public class ColumnObjectMapper extends ObjectMapper {

    /**
     * Constructs mapper initialized with serializers and deserializers
     * for column related types.
     */
    public ColumnObjectMapper() {
        // Two separate switches: the first drops map entries whose value is null, and the second
        // drops null bean properties.
        super.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        super.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        super.setAnnotationIntrospector(new IgnoreMarkerIntrospector());

        // The module is filled before registerModule so that all its handlers are in place when it
        // is registered.
        SimpleModule module = new SimpleModule("ColumnModule", new Version(1, 0, 0, null, null, null));
        registerHandlers(module);
        super.registerModule(module);
    }

    /**
     * Register serializers/deserializers for column related types.
     * 
     * @param module the module registered for serialization/deserialization
     */
    protected void registerHandlers(final SimpleModule module) {
        module.addDeserializer(Visibility.class, new VisibilityDeserializer());
        module.addDeserializer(RequiredValidationModel.class, new RequiredValidationModelDeserializer());
        module.addDeserializer(NumberSign.class, new NumberSignDeserializer());
        module.addDeserializer(TableMenuItem.class, new TableMenuItemDeserializer());
        module.addSerializer(Column.class, new ColumnSerializer());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object _convert(final Object fromValue, final JavaType toValueType) {
        // Delegates unchanged to the base conversion.
        return super._convert(fromValue, toValueType);
    }
}
