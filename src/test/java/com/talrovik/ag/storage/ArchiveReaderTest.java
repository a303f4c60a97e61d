/*
 * Loads the "app" configuration set from test resources through ArchiveReader and FileEntrySource
 * and walks the resulting model: the first table template, its five columns and their settings,
 * its table menus and the replication filters. Templates and menus become model types only on
 * request and take the loaded GenerationConfiguration back as an argument, so the same cfg is
 * passed to each. The second test hands a malformed configuration.xml straight to
 * loadTableTemplates and expects an ApiErrorException with the reader's message.
 */
package com.talrovik.ag.storage;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.ExportTableMenuItem;
import com.talrovik.ag.storage.api.entity.FunctionTableMenuItem;
import com.talrovik.ag.storage.api.entity.TableMenuGroup;
import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.talrovik.ag.storage.couch.service.generation.ArchiveReader;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;
import com.talrovik.ag.storage.couch.service.generation.bundle.entry.FileEntrySource;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.ReplicationFilterType;
import com.talrovik.ag.storage.couch.service.generation.exceptions.ApiErrorException;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A configuration set's configuration.xml read into the model by ArchiveReader.
 */
public class ArchiveReaderTest {

    /**
     * Resolves a name under /configuration/ on the test classpath to a File; a missing resource
     * makes getResource return null and toURI throw.
     */
    private static File resource(String name) throws Exception {
        return new File(ArchiveReaderTest.class.getResource("/configuration/" + name).toURI());
    }

    @Test
    public void readsConfigurationSetIntoModel() throws Exception {
        GenerationConfiguration cfg = new ArchiveReader().load(new FileEntrySource(resource("app")), false);
        ConfigurationType configuration = cfg.getConfiguration();

        // Only the first template is checked.
        TableTemplate table = configuration.toTableTemplates(cfg).get(0);
        assertEquals("customer", table.getName());
        assertEquals(TableReplicationType.TABLE, table.getReplicationType());

        List<Column> columns = table.getColumns();
        assertEquals(5, columns.size());
        Column name = columns.get(0);
        assertEquals("text", name.getDataTypeDefinitionId());
        assertEquals("[A-Z][a-z]+", name.getSettings().get("pattern"));
        assertEquals("Name", name.getNameI18n().get("de"));
        // The order of columns is fixed by the file: text, number, date, enum, pointer.
        assertEquals(Arrays.asList("text", "number", "date", "enum", "pointer"), Arrays.asList(
                columns.get(0).getDataTypeDefinitionId(), columns.get(1).getDataTypeDefinitionId(),
                columns.get(2).getDataTypeDefinitionId(), columns.get(3).getDataTypeDefinitionId(),
                columns.get(4).getDataTypeDefinitionId()));
        // Compared with Integer 1, so the setting must come out as a number; the string "1" would
        // fail.
        assertEquals(1, columns.get(1).getSettings().get("decimalPlaces"));
        // valuesList maps each key, such as "g", to its labels per language.
        Map<?, ?> enumValues = (Map<?, ?>) columns.get(3).getSettings().get("valuesList");
        assertEquals("Gold", ((Map<?, ?>) enumValues.get("g")).get("de"));
        // uniqueInside is a list of maps; the first names the item "name".
        Map<?, ?> unique = (Map<?, ?>) ((List<?>) columns.get(3).getSettings().get("uniqueInside")).get(0);
        assertEquals("name", unique.get("item"));

        TableMenuGroup group = table.getTableMenus().toTableMenus(cfg).getTableMenuGroups().get(0);
        assertEquals("tools", group.getGroupName());
        // The cast depends on the export item coming first; another order throws
        // ClassCastException.
        ExportTableMenuItem export = (ExportTableMenuItem) group.getTableMenuItems().get(0);
        assertEquals("exportMenu", export.getType());
        assertEquals("Export", export.getNameI18n().get("de"));
        assertArrayEquals(new String[] {"customer"}, export.getTables());
        assertEquals("recalc", ((FunctionTableMenuItem) group.getTableMenuItems().get(1)).getFunction());

        ReplicationFilterType filter = configuration.getReplicationFilters().get(0);
        assertEquals("crm", filter.getAppId().getId());
        assertEquals(Arrays.asList("customer"), filter.getTables());
    }

    @Test
    public void malformedConfigurationGivesReaderError() throws Exception {
        // Success reaches fail(); any exception other than ApiErrorException escapes and errors
        // the test.
        try {
            new ArchiveReader().loadTableTemplates(resource("broken-configuration.xml"));
            fail("a malformed configuration.xml must not load");
        } catch (ApiErrorException e) {
            // The message doubles as the assertion message, so a mismatch shows what the reader
            // said.
            assertTrue(e.getMessage(), e.getMessage().startsWith("configuration.xml can't be converted to java classes"));
        }
    }
}
