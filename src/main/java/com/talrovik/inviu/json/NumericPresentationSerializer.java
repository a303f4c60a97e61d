package com.talrovik.inviu.json;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumericPresentation;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of serializer that is used to convert numeric presentation
 * into JSON object structure.<br>
 * 
 */
public class NumericPresentationSerializer extends StdSerializer<NumericPresentation> {
    /**
     * Declared for subclasses; the shown methods do not log.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * {@inheritDoc}
     */
    @Override
    public void serialize(final NumericPresentation value, final JsonGenerator gen, final SerializerProvider serializers)
            throws IOException, JsonProcessingException {
        writeNumericPresentation(value, gen, serializers);
    }

    /**
     * Default constructor.
     */
    public NumericPresentationSerializer() {
        // StdSerializer needs the handled type for schema and error reporting.
        super(NumericPresentation.class);
    }

    /**
     * @param numericPresentation NumericPresentation
     * @param gen Json Generator
     * @param serializers Serializer Provider
     * @throws IOException if an error occurs when writes the column
     */
    public void writeNumericPresentation(NumericPresentation numericPresentation, JsonGenerator gen, SerializerProvider serializers)
            throws IOException {
        // All four properties are always written; each getter must return non-null or a
        // NullPointerException escapes mid-object, leaving the generator with an open object.
        gen.writeStartObject();
        gen.writeStringField("intent", numericPresentation.getIntent().value());
        gen.writeStringField("system", numericPresentation.getSystem().value());
        gen.writeStringField("placement", numericPresentation.getPlacement().value());
        // Only the key of the enum key/value pair is emitted, not its value.
        gen.writeStringField("enumKeyValue", numericPresentation.getEnumKeyValue().getKey());
        gen.writeEndObject();
    }
}
