/*
 * Resolves record filter expressions into cache keys with FilterKeyResolver for table "t1",
 * company "acme", app "crm" and filter name "recent". A key is "rf_acme_crm_recent_" followed by a
 * part taken from the evaluated values, such as a user id, a day, the first of a month or a year
 * and week, and resolve returns null when the data does not satisfy the filter. The last test
 * checks that the tokenizer and parser reject malformed expressions with SyntaxException and that
 * the resolver refuses two date keywords in one filter.
 */
package com.talrovik.ag.storage.couch.service.filter;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.couch.service.filter2.FilterParser;
import com.talrovik.ag.storage.couch.service.filter2.Node2;
import com.talrovik.ag.storage.couch.service.filter2.SyntaxException;
import com.talrovik.ag.storage.couch.service.filter2.Tokenizer;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * A record filter parsed and evaluated into its cache key.
 */
public class FilterKeyResolverTest {

    /**
     * Milliseconds in one day: 24 × 3600 × 1000 = 86 400 000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static Table table() {
        Table table = new Table();
        table.setId("t1");
        return table;
    }

    private static String resolve(String expression, Map<String, Object> data) throws StorageException {
        // The day test below passes false as the last argument instead of true.
        return new FilterKeyResolver().resolve(expression, table(), "acme", "crm", data, "recent", true);
    }

    @Test
    public void variableAndWeeksInPastFilterResolvesToWeekKey() throws Exception {
        // Uses the real clock, so the expected week depends on the day the test runs.
        long now = System.currentTimeMillis();
        Map<String, Object> data = new HashMap<>();
        data.put("level", 5);
        data.put("born", now);

        ZonedDateTime born = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC);
        // Year and ISO week joined without padding, in UTC; week 5 of 2024 gives "20245".
        String week = "" + born.getYear() + born.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        String filter = "@columnId/level == 5 AND @columnId/born $WEEKSINPAST_2";
        assertEquals("rf_acme_crm_recent_" + week, resolve(filter, data));

        // Thirty days back lies outside $WEEKSINPAST_2, so no key; then level 4 breaks the
        // equality with 5.
        data.put("born", now - 30 * DAY);
        assertNull(resolve(filter, data));
        data.put("born", now);
        data.put("level", 4);
        assertNull(resolve(filter, data));
    }

    @Test
    public void userAndDayKeysAreFilledFromTheEvaluatedValues() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("owner", "u7");
        // $USERID compared with owner puts the evaluated "u7" into the key.
        assertEquals("rf_acme_crm_recent_u7", resolve("@columnId/owner == $USERID", data));

        long born = 1700000000000L; // 2023-11-14 UTC
        data.put("born", born);
        FilterKeyResolver resolver = new FilterKeyResolver();
        // $DAYSINPAST_7 gives the day as yyyyMMdd: 20231114.
        assertEquals("rf_acme_crm_recent_20231114",
                resolver.resolve("@columnId/born $DAYSINPAST_7", table(), "acme", "crm", data, "recent", false));
        // more than 40 days back: the key names the first of the month
        assertEquals("rf_acme_crm_recent_20231101",
                resolver.resolve("@columnId/born $DAYSINPAST_300", table(), "acme", "crm", data, "recent", false));
    }

    @Test
    public void malformedFiltersAreRejected() throws Exception {
        // tokenize fills the instance and getTokens reads it back, so the two calls must stay in
        // this order.
        Tokenizer tokenizer = Tokenizer.getInstance();
        // An unclosed parenthesis, a missing right operand and a quoted string compared with ==;
        // each must throw SyntaxException, and a parse that succeeds fails with the tree it built.
        for (String bad : new String[] {"(@columnId/level == 5", "@columnId/level ==", "@columnId/level == \"x\""}) {
            try {
                tokenizer.tokenize(bad);
                Node2 node = new FilterParser(false).parse(tokenizer.getTokens());
                fail(bad + " parsed to " + node);
            } catch (SyntaxException expected) {
            }
        }
        try {
            // The rejection comes even with an empty data map.
            resolve("@columnId/born $DAYSINPAST_3 AND @columnId/born $WEEKSINPAST_1", new HashMap<String, Object>());
            fail("two date keywords must be rejected");
        } catch (StorageException e) {
            assertEquals(StorageException.ErrorType.EXPRESSION_VALIDATION_INVALID_ARGUMENT, e.getType());
        }
    }
}
