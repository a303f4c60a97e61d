package com.talrovik.inviu.json;

import com.talrovik.ag.storage.api.entity.Column.Visibility;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Implementation of deserializer that convers the provided JSON token into
 * appropriate {@link Visibility} instance.<br>
 * 
 */
public class VisibilityDeserializer extends JsonDeserializer<Visibility> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Visibility deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return deserializeVisibility(jp, ctxt);
    }

    /**
     * @param jp JsonParser
     * @param ctxt DeSerialization Context
     * @throws IOException if an error occurs when accessing token
     * @return Visibility Enumeration read
     */
    public Visibility deserializeVisibility(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
        return Visibility.fromValue(jp.getValueAsString());
    }

}
