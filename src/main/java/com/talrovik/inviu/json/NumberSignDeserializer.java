package com.talrovik.inviu.json;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumberSign;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Implementation of deserializer that converts the provided JSON token into
 * appropriate {@link NumberSign} instance.<br>
 * 
 */
public class NumberSignDeserializer extends JsonDeserializer<NumberSign> {

    /**
     * {@inheritDoc}
     */
    @Override
    public NumberSign deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        return deserializeNumberSign(jp, ctxt);
    }

    /**
     * @throws IOException if an error occurs to the JsonParser
     * @param jp the JsonParser
     * @param ctxt the Deserialization Context
     * @return the Number Sign deserialized
     */
    public NumberSign deserializeNumberSign(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
        // Reads the current token as text, so a number token like 1 becomes "1"; a JSON null or a
        // structural token yields null, and how fromValue treats that or an unknown string decides
        // whether this fails.
        return NumberSign.fromValue(jp.getValueAsString());
    }
}
