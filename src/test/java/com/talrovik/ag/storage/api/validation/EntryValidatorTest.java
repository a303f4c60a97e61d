/*
 * Builds one Table per class from the first template in the test configuration.xml and validates
 * small entries of a name and an age against its columns with EntryValidator. failingColumn turns
 * each outcome into a comparable string: null when the entry passes, otherwise the error type and
 * the failing column from the exception's details, so every assertion names both the rule broken
 * and the field.
 */
package com.talrovik.ag.storage.api.validation;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.couch.service.generation.ArchiveReader;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Entries validated against the columns generated from configuration.xml.
 */
public class EntryValidatorTest {

    /**
     * Filled once by loadTable and only read afterwards, by every test.
     */
    private static Table table;

    @BeforeClass
    public static void loadTable() throws Exception {
        File conf = new File(EntryValidatorTest.class.getResource("/configuration/app/database/configuration.xml").toURI());
        TableTemplate template = new ArchiveReader().loadTableTemplates(conf).get(0);
        // Only id, name and columns are copied from the template; the validator sees nothing else.
        table = new Table();
        table.setId("customer");
        table.setName(template.getName());
        table.setColumns(template.getColumns());
    }

    /**
     * A HashMap takes any value type, so tests can put 151, "12x" or true where a decimal is
     * expected.
     */
    private static Map<String, Object> entry(Object name, Object age) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("name", name);
        entry.put("age", age);
        return entry;
    }

    private static String failingColumn(Map<String, Object> entry) {
        try {
            EntryValidator.validateEntry(entry, table, table.getColumns());
            return null;
        } catch (StorageException e) {
            Object column = e.getDetails().get("column");
            // Without a column in the details, the exception's own text is used, which the decimal
            // places case searches for "DECIMAL_PLACES".
            return e.getType() + ":" + (column != null ? column : String.valueOf(e));
        }
    }

    @Test
    public void goodEntryPassesAndBadEntryNamesItsField() throws Exception {
        Map<String, Object> good = entry("Anna", 42.5);
        EntryValidator.validateEntry(good, table, table.getColumns());

        // Differs from the passing entry only in its lower-case first letter, and must fail on
        // name.
        assertEquals("ENTRY_COLUMN_VALUE_INVALID:name", failingColumn(entry("anna", 42.0)));
    }

    @Test
    public void columnSettingsAreEnforced() {
        // A blank name counts as missing, not as invalid.
        assertEquals("ENTRY_COLUMN_VALUE_MISSED:name", failingColumn(entry(" ", 42.0)));
        assertEquals("ENTRY_COLUMN_VALUE_INVALID:age", failingColumn(entry("Anna", 151)));
        assertEquals("ENTRY_COLUMN_VALUE_INVALID:age", failingColumn(entry("Anna", -1)));
        assertEquals("ENTRY_COLUMN_VALUE_INVALID:age", failingColumn(entry("Anna", "12x")));
        // 4.25 has two decimal places, which the age column must refuse.
        String decimals = failingColumn(entry("Anna", 4.25));
        assertTrue(decimals, decimals.startsWith("ENTRY_COLUMN_VALUE_INVALID:") && decimals.contains("DECIMAL_PLACES"));
    }

    @Test
    public void aYesNoValueInANumberColumnNamesItsField() {
        // A boolean in the number column must fail on age, not with a type error.
        assertEquals("ENTRY_COLUMN_VALUE_INVALID:age", failingColumn(entry("Anna", true)));
    }
}
