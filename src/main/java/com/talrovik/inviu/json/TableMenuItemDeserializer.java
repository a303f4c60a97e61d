package com.talrovik.inviu.json;

import com.talrovik.ag.storage.api.entity.ExportTableMenuItem;
import com.talrovik.ag.storage.api.entity.FunctionTableMenuItem;
import com.talrovik.ag.storage.api.entity.ImportTableMenuItem;
import com.talrovik.ag.storage.api.entity.TableMenuItem;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * A TableMenuItemDeserializer makes sure that depending on what
 * type is expected by the JSON String we also deserialize the correct concrete class
 * among the known subclasses of TableMenuItem.
 * 
 */
public class TableMenuItemDeserializer extends StdDeserializer<TableMenuItem> {

    /**
     * A plain mapper without this package's module or introspector, shared across threads; nested
     * Visibility or similar fields inside menu items are read with default handling.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * {@inheritDoc}
     */
    @Override
    public TableMenuItem deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        return deserializeTableMenuItem(jp, ctxt);
    }

    /** default constructor making sure to set TableMenuItem as the handled Class. */
    protected TableMenuItemDeserializer() {
        super(TableMenuItem.class);
    }

    /**
     * @param jp the parser
     * @param ctxt the context
     * @return the TableMenuItem instance parsed based on the JSON String's Type field
     * @throws IOException if an error happens during reading
     */
    public TableMenuItem deserializeTableMenuItem(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
        // Read the JSON String as a Tree of JSON Nodes so it is easily handled
        final JsonNode node = jp.getCodec().readTree(jp);

        // Get the type of the JSON String
        final String type = node.get("type").asText();

        // The "type" property picks the concrete class; a missing "type" key makes node.get return
        // null and throws a NullPointerException before this point.
        TableMenuItem tableMenuItem;

        // See to what concrete class the String should be converted based on the type of the JSON String
        if ("functionMenu".equals(type)) {
            tableMenuItem = objectMapper.treeToValue(node, FunctionTableMenuItem.class);
        } else if ("exportMenu".equals(type)) {
            tableMenuItem = objectMapper.treeToValue(node, ExportTableMenuItem.class);
        } else if ("importMenu".equals(type)) {
            tableMenuItem = objectMapper.treeToValue(node, ImportTableMenuItem.class);
        } else {
            // Any other type, including an empty string, fails with an unchecked exception rather
            // than a Jackson mapping error.
            throw new RuntimeException("Cannot interpret subtype '" + type + "' of TableMenuItem !");
        }

        return tableMenuItem;
    }

}
