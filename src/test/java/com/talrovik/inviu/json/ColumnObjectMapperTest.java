/*
 * Serializes a Column and a TableMenuGroup with ColumnObjectMapper and reads them back. The column
 * test pins the JSON form, visibility as lower-case "hidden" and required as the string "true",
 * and expects an equal column after the round trip. The menu test needs each item to come back as
 * its own subtype, chosen by its "type" value; an unknown type must fail with its name in the
 * message, while an unknown visibility falls back to VISIBLE.
 */
package com.talrovik.inviu.json;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.ExportTableMenuItem;
import com.talrovik.ag.storage.api.entity.FunctionTableMenuItem;
import com.talrovik.ag.storage.api.entity.TableMenuGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonMappingException;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A column and a table menu mapped to JSON and back.
 */
public class ColumnObjectMapperTest {

    /**
     * JUnit makes a new instance per test, so each test has its own mapper.
     */
    private final ColumnObjectMapper mapper = new ColumnObjectMapper();

    @Test
    public void columnAndTableMenuRoundTrip() throws Exception {
        Map<String, Object> settings = new HashMap<>();
        settings.put("decimalPlaces", 2);
        Column column = new Column("price", "price", "number", settings);
        column.setRequired(true);
        column.setVisibility(Column.Visibility.HIDDEN);
        column.setNameI18n(Collections.singletonMap("de", "Preis"));

        String json = mapper.writeValueAsString(column);
        // The JSON is passed as the assertion message, so a mismatch prints it.
        assertTrue(json, json.contains("\"visibility\":\"hidden\"") && json.contains("\"required\":\"true\""));
        assertEquals(column, mapper.readValue(json, Column.class));
        // Checked on its own as well, since a Column equals another without necessarily comparing
        // visibility.
        assertEquals(Column.Visibility.HIDDEN, mapper.readValue(json, Column.class).getVisibility());

        ExportTableMenuItem export = new ExportTableMenuItem();
        export.setType("exportMenu");
        export.setLabel("exportLabel");
        export.setFileType("csv");
        export.setTables(new String[] {"customer"});
        FunctionTableMenuItem function = new FunctionTableMenuItem();
        function.setType("functionMenu");
        function.setFunction("recalc");
        TableMenuGroup group = new TableMenuGroup();
        group.setGroupName("tools");
        group.setTableMenuItems(Arrays.asList(export, function));

        TableMenuGroup back = mapper.readValue(mapper.writeValueAsString(group), TableMenuGroup.class);
        assertEquals("tools", back.getGroupName());
        // The cast depends on the list order and the subtype both coming back.
        ExportTableMenuItem exportBack = (ExportTableMenuItem) back.getTableMenuItems().get(0);
        assertEquals("csv", exportBack.getFileType());
        assertArrayEquals(new String[] {"customer"}, exportBack.getTables());
        assertEquals("recalc", ((FunctionTableMenuItem) back.getTableMenuItems().get(1)).getFunction());
    }

    @Test
    public void unknownMenuTypeAndVisibilityFallBack() throws Exception {
        try {
            // "printMenu" is not a known menu type.
            mapper.readValue("{\"tableMenuItems\":[{\"type\":\"printMenu\"}]}", TableMenuGroup.class);
            fail("unknown menu subtype must be rejected");
        } catch (JsonMappingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("printMenu"));
        }
        // "blinking" is no visibility; reading must still succeed.
        Column column = mapper.readValue("{\"field\":\"f\",\"visibility\":\"blinking\"}", Column.class);
        assertEquals(Column.Visibility.VISIBLE, column.getVisibility());
    }
}
