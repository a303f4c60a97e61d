/*
 * Exercises four things: conversions between stored text and typed values in ValueConverter,
 * comparisons in ComparatorUtils2, row sorting in GnLwSort and value handling in Variable. The
 * helpers value and text wrap a payload in a GnValue with a data type. person builds list rows
 * whose columns are sorted later, and names flattens sorted rows to one string so a single
 * assertion checks the whole order.
 */
package com.obrolio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obrolio.entities.DataType;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.utils.ComparatorUtils2;
import com.obrolio.utils.ComparatorUtils2.ComparatorType;
import com.obrolio.widgets.internal.GnLwSort;
import com.obrolio.widgets.internal.GnLwSort.SortOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kotlin.Pair;

@RunWith(RobolectricTestRunner.class)
public class ValueConverterTest {

    /**
     * The data type is set separately from the payload, so a test can pair any type with any
     * object, including null.
     */
    private static GnValue value(DataType type, Object object) {
        GnValue value = new GnValue();
        value.setDatatype(type);
        value.setValue(object);
        return value;
    }

    private static GnValue text(String text) {
        return value(DataType.TEXT, new DtText(text));
    }

    @Test
    public void convertsStoredTextToTypedValuesAndBack() {
        // Text in the stored form, with a dot, parses to a number, and converting back gives the
        // same text: 3.5 becomes "3.5".
        GnValue number = ValueConverter.convert(DataType.NUMBER, text("3.5"));
        assertEquals(3.5, number.getValue(DtNumber.class).getNumber(), 0);
        assertEquals("3.5", ValueConverter.convert(DataType.TEXT, number).getValue(DtText.class).getText());

        // Date, date-time and time values are read from and written to text as millisecond counts,
        // with no formatting.
        assertEquals(1700000000000L, ValueConverter.convert(DataType.DATETIME, text("1700000000000")).getValue(DtDateTime.class).getDateTime());
        assertEquals("86400000", ValueConverter.convert(DataType.TEXT, value(DataType.DATE, new DtDate(86400000L))).getValue(DtText.class).getText());
        GnValue time = ValueConverter.convert(DataType.TIME, text("3600000"));
        assertEquals(3600000L, time.getValue(DtTime.class).getTime());
        GnValue counter = ValueConverter.convert(DataType.COUNTER, text("7"));
        assertEquals(7L, counter.getValue(DtCounter.class).getLongNumber());
        // A counter converts to a number with the same value: 7 becomes 7.0.
        assertEquals(7.0, ValueConverter.convert(DataType.NUMBER, counter).getValue(DtNumber.class).getNumber(), 0);

        // The space after the comma is accepted on input but not written back, so "52.5, 13.4"
        // comes back as "52.5,13.4".
        GnValue gps = ValueConverter.convert(DataType.GPS, text("52.5, 13.4"));
        assertEquals(52.5, gps.getValue(DtGps.class).getLatitude(), 0);
        assertEquals("52.5,13.4", ValueConverter.convert(DataType.TEXT, gps).getValue(DtText.class).getText());

        GnValue row = text("Anna");
        row.setContainingRow_Id("ROW1");
        // Text turned into a pointer takes the containing row id as the pointer id and keeps the
        // text as its display value.
        GnValue pointer = ValueConverter.convert(DataType.POINTER, row);
        assertEquals("ROW1", pointer.getValue(DtPointer.class).getId());
        assertEquals("Anna", pointer.getValue(DtPointer.class).getValueAsString());
        // Converting a pointer back to text gives the row id, not the display value.
        assertEquals("ROW1", ValueConverter.convert(DataType.TEXT, pointer).getValue(DtText.class).getText());

        // A pointer to a stored e-mail list (list of maps) becomes a DtEmail.
        HashMap<String, Object> mail = new HashMap<>();
        mail.put("name", "Anna");
        mail.put("email", "anna@example.com");
        ArrayList<HashMap<String, Object>> mails = new ArrayList<>();
        mails.add(mail);
        DtPointer mailPointer = new DtPointer();
        mailPointer.setValue(mails);
        // The email and name entries of each map become one entry of the DtEmail list.
        DtEmail emails = ValueConverter.convert(DataType.EMAIL, value(DataType.POINTER, mailPointer)).getValue(DtEmail.class);
        assertEquals("anna@example.com", emails.getEmails().get(0).getEmail());
        assertEquals("Anna", emails.getEmails().get(0).getName());

        // Phone numbers are kept as the pointer's object value.
        DtPhoneNumbers phones = new DtPhoneNumbers();
        GnValue phoneRow = value(DataType.PHONENUMBERS, phones);
        phoneRow.setContainingRow_Id("ROW2");
        // assertSame shows that the pointer holds the DtPhoneNumbers object itself, not a copy.
        assertSame(phones, ValueConverter.convert(DataType.POINTER, phoneRow).getValue(DtPointer.class).getObjectValue());
    }

    @Test
    public void badNumberDateOrGpsTextIsNotConverted() {
        // The stored form uses a dot; a locale comma is not a number for the converter.
        GnValue comma = ValueConverter.convert(DataType.NUMBER, text("1,5"));
        // A failed parse returns the input unchanged as TEXT rather than null.
        assertEquals(DataType.TEXT, comma.getDatatype());
        assertEquals("1,5", comma.getValue(DtText.class).getText());
        assertEquals(DataType.TEXT, ValueConverter.convert(DataType.DATETIME, text("tomorrow")).getDatatype());
        // GPS behaves differently: text with only one coordinate gives null, and so does a GnValue
        // with nothing set.
        assertNull(ValueConverter.convert(DataType.GPS, text("52.5")));
        assertNull(ValueConverter.convert(DataType.NUMBER, new GnValue()));
    }

    @Test
    public void comparesValuesOfEachType() {
        assertTrue(ComparatorUtils2.compareValues(ComparatorType.EQUALS, text("a"), text("a")));
        assertFalse(ComparatorUtils2.compareValues(ComparatorType.EQUALS, text("a"), text("b")));
        assertTrue(ComparatorUtils2.compareValues(ComparatorType.GREATER_THAN, value(DataType.NUMBER, new DtNumber(5.0)), value(DataType.NUMBER, new DtNumber(3.0))));
        assertTrue(ComparatorUtils2.compareValues(ComparatorType.SMALLER_THAN, value(DataType.DATETIME, new DtDateTime(1L)), value(DataType.DATETIME, new DtDateTime(2L))));
        // EMPTY checks only the first value, so the second may be null.
        assertTrue(ComparatorUtils2.compareValues(ComparatorType.EMPTY, text(""), null));
    }

    private static Map<String, GnValue> person(String name, String city, double age, Long born) {
        Map<String, GnValue> row = new HashMap<>();
        row.put("name", text(name));
        row.put("city", text(city));
        row.put("age", value(DataType.NUMBER, new DtNumber(age)));
        // born may be null, which gives a DATE value with no payload, used to check where empty
        // dates sort.
        row.put("born", value(DataType.DATE, born == null ? null : new DtDate(born)));
        return row;
    }

    private static String names(DtRows rows) {
        StringBuilder names = new StringBuilder();
        // Assumes every row has a text name column.
        for (Map<String, GnValue> row : rows.getRows()) names.append(row.get("name").getValue(DtText.class).getText()).append(' ');
        return names.toString().trim();
    }

    @Test
    public void sortsListRowsByEachTypeAndByChainedColumns() {
        DtRows rows = new DtRows(new ArrayList<>(Arrays.asList(person("Émile", "Paris", 30.0, 300L),
                person("eve", "Berlin", 9.0, null), person("Zoe", "Paris", 41.0, 100L), person("Finn", "Berlin", 100.0, 200L))));
        GnLwSort sort = new GnLwSort();
        // text by the locale's collation (accents and case don't split the alphabet), numbers by value
        sort.sortRowsByColumn(rows, SortOrder.getEnumByValue("ASC"), "name");
        // Collation sorts É with E and places lowercase eve between Émile and Finn; plain
        // code-point order would give Finn Zoe eve Émile.
        assertEquals("Émile eve Finn Zoe", names(rows));
        sort.sortRowsByColumn(rows, SortOrder.REVERSE, "age");
        // REVERSE by age sorts by numeric value, highest first: 100, 41, 30, 9.
        assertEquals("Finn Zoe Émile eve", names(rows));
        // a row without a date comes first in regular order
        sort.sortRowsByColumn(rows, SortOrder.REGULAR, "born");
        // REGULAR by date puts the row with a null date first, then 100, 200, 300.
        assertEquals("eve Zoe Finn Émile", names(rows));
        List<Pair<String, String>> byCityThenAge = Arrays.asList(new Pair<>("city", "ASC"), new Pair<>("age", "DESC"));
        // Columns apply in list order: city ascending puts Berlin (Finn 100, eve 9) before Paris
        // (Zoe 41, Émile 30), and age descending orders the rows within each city.
        sort.sortRowsByColumns(rows, byCityThenAge);
        assertEquals("Finn eve Zoe Émile", names(rows));
        // An unknown order name gives null rather than a default order.
        assertNull(SortOrder.getEnumByValue("sideways"));
    }

    @Test
    public void variableOfEachKindTakesAndReturnsItsValue() {
        Variable number = new Variable();
        number.setType(DataType.NUMBER);
        // Variable.setValue reads the comma form as 1.5, while ValueConverter leaves "1,5" as
        // text.
        number.setValue("1,5");
        assertEquals(1.5, number.getData().getValue(DtNumber.class).getNumber(), 0);

        Variable pointer = new Variable();
        pointer.setType(DataType.POINTER);
        // A pointer variable takes JSON text with id and value fields.
        pointer.setValue("{\"id\":\"ROW1\",\"value\":\"Anna\"}");
        assertEquals("ROW1", pointer.getData().getValue(DtPointer.class).getId());

        Variable counter = new Variable();
        counter.setType(DataType.COUNTER);
        counter.setValue("4");
        assertEquals(4L, counter.getData().getValue(DtCounter.class).getLongNumber());

        // setData converts the wrapped value to the variable's type.
        Variable time = new Variable();
        time.setType(DataType.TIME);
        // A NUMBER of 60000.0 comes back as TIME 60000, so getData returns the variable's own
        // type, not the type that was wrapped.
        time.setData(value(DataType.NUMBER, new DtNumber(60000.0)));
        GnValue data = time.getData();
        assertEquals(DataType.TIME, data.getDatatype());
        assertEquals(60000L, data.getValue(DtTime.class).getTime());
    }
}
