package com.talrovik.inviu.json;

import com.talrovik.ag.storage.api.entity.Column.RequiredValidationModel;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Implementation of deserializer that convers the provided JSON token into
 * appropriate {@link RequiredValidationModel} instance.<br>
 * 
 */
public class RequiredValidationModelDeserializer extends JsonDeserializer<RequiredValidationModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public RequiredValidationModel deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        return deserializeRequiredValidationModel(jp, ctxt);
    }

    /**
     * @param jp JsonParser
     * @param ctxt DeSerialization Context
     * @throws IOException if an error occurs when accessing token
     * @return the required validation model read
     */
    public RequiredValidationModel deserializeRequiredValidationModel(final JsonParser jp, final DeserializationContext ctxt)
            throws IOException {
        // The token is read as text and mapped by fromValue; the same string produced by value()
        // in ColumnSerializer must round-trip through here.
        return RequiredValidationModel.fromValue(jp.getValueAsString());
    }

}
