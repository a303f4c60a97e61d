/*
 * Turns a filter expression into a cache key string. resolve tokenizes the expression, rejects it
 * when it holds more than one day, week or month keyword or more than one user keyword, parses the
 * tokens into a node tree, binds variables from the data map and, only when the tree evaluates to
 * Boolean.TRUE, builds the key. A key starts as the template "rf_<company>_<appId>_<name>" plus
 * optional user and period placeholders, which fillContext fills from the root operator node's
 * values. cacheKeys builds the same templates without parsing or evaluating, emitting one key per
 * period counted back from a reference date.
 */
package com.talrovik.ag.storage.couch.service.filter;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.api.error.message.FormattedMessage;
import com.talrovik.ag.storage.couch.service.filter2.FilterParser;
import com.talrovik.ag.storage.couch.service.filter2.Node2;
import com.talrovik.ag.storage.couch.service.filter2.OperatorNode;
import com.talrovik.ag.storage.couch.service.filter2.Token;
import com.talrovik.ag.storage.couch.service.filter2.Token.TokenType;
import com.talrovik.ag.storage.couch.service.filter2.Tokenizer;
import com.talrovik.ag.storage.couch.service.filter2.VariableReplacer;
import com.talrovik.ag.storage.couch.service.enrich.ValueResolver;
import com.talrovik.ag.storage.couch.util.StringUtils2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterKeyResolver implements ValueResolver {

    private static final FastDateFormat dayFormat = FastDateFormat.getInstance("yyyyMMdd", TimeZone.getTimeZone("UTC"));// 20020130

    /**
     * The locale sets the week rules (first day of week, minimal days in first week) that the "w"
     * field is printed with.
     */
    private static final FastDateFormat weekFormat = FastDateFormat.getInstance("yyyyw", TimeZone.getTimeZone("UTC"),
            new Locale("de", "de"));// 200206

    private static final FastDateFormat monthFormat = FastDateFormat.getInstance("yyyyMM", TimeZone.getTimeZone("UTC"));// 200202

    private static final FastDateFormat yearFormat = FastDateFormat.getInstance("yyyy", TimeZone.getTimeZone("UTC"));// 2002

    /**
     * Prints only the year; callers append halfYearIndex, so a date in the second half of year Y
     * becomes "Y1".
     */
    private static final FastDateFormat yearOfHalfFormat = FastDateFormat.getInstance("yyyy", TimeZone.getTimeZone("UTC"));// 2002

    private static final FastDateFormat quarterFormat = FastDateFormat.getInstance("yyyy'Q'", TimeZone.getTimeZone("UTC"));// 2002Q

    private final Logger logger = LoggerFactory.getLogger(getClass());

    // 1582502400000l - 24.02.2020 0:00:00 UTC
    private long switchoverMillis = 1582502400000l;

    private Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));


    /**
     * The filter name defaults to the Base32 encoding of the table name, and company and appId
     * come from the table.
     */
    @Override
    public Object resolve(String value, Table table, Map<String, Object> data) throws StorageException {
        return resolve(value, table, data, StringUtils2.encodeBase32(table.getName()));
    }

    public String resolve(String value, Table table, Map<String, Object> data, String name) throws StorageException {
        return resolve(value, table, table.getCompany(), table.getAppId(), data, name);
    }

    public String resolve(String value, Table table, String company, String appId, Map<String, Object> data, String name) throws StorageException {

        return resolve(value, table, company, appId, data, name, false);
    }

    /**
     * Returns null whenever the expression evaluates to anything other than Boolean.TRUE; throws
     * StorageException when checkLimits rejects the keyword counts.
     */
    public String resolve(String value, Table table, String company, String appId, Map<String, Object> data, String name, boolean ignoreValidation)
            throws StorageException {
        String key = null;
        final Tokenizer tokenizer = Tokenizer.getInstance();
        tokenizer.tokenize(value);
        final LinkedList<Token> tokens = tokenizer.getTokens();

        // Validation runs on the raw tokens before parsing, so an expression with too many
        // keywords is rejected without building a tree.
        validate(tokens, table.getId(), value);
        Node2 node = new FilterParser(ignoreValidation).parse(tokens);
        // Variables must be bound into the tree before getValue, otherwise the evaluation would
        // not see the values from data.
        bindVariables(node, tokens, data, table);
        Object evaluatedValue = node.getValue();

        if (Boolean.TRUE.equals(evaluatedValue)) {
            key = fillContext(node, buildKeyTemplate(tokens, company, appId, name), tokens);
        }

        logger.debug(key);
        return key;
    }

    /**
     * Unlike resolve, this neither validates nor evaluates the expression; it only enumerates the
     * keys the expression could produce, without duplicates and in no fixed order.
     */
    public List<String> cacheKeys(String value, String company, String appId, String name, String userId, Date defaultDateRef) {

        final Tokenizer tokenizer = Tokenizer.getInstance();
        tokenizer.tokenize(value);
        final LinkedList<Token> tokens = tokenizer.getTokens();

        // Generiere alle möglichen cache keys
        Set<String> keysUnique = new HashSet<>();

        // A separate calendar starts at the reference date and is stepped back one period per loop
        // pass.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        Date currentBaseDate = defaultDateRef == null ? new Date() : defaultDateRef;
        calendar.setTime(currentBaseDate);

        Integer days = extractDayCount(tokens);
        if (days != null) { // Iterate over amount of days
            TokenType type = findPeriodType(tokens);
            // The bound is inclusive, so a count N yields up to N+1 keys; e.g. a day count of 2
            // from day D gives keys for D, D-1 and D-2.
            for (int i = 0; i <= days; i++) {
                String currentKey = buildKeyTemplate(tokens, company, appId, name);
                // With a null reference date, the periods are counted back from the current time.
                currentKey = fillDatePlaceholders(currentKey, currentBaseDate.getTime(), userId);
                keysUnique.add(currentKey);
                if (type == TokenType.DAYS_IN_PAST || type == TokenType.TODAY || type == TokenType.DAYS) {

                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                } else if (type == TokenType.WEEKS_IN_PAST) {
                    calendar.add(Calendar.WEEK_OF_YEAR, -1);
                } else if (type == TokenType.MONTHS_IN_PAST) {
                    calendar.add(Calendar.MONTH, -1);
                } else if (type == TokenType.HALF_YEARS_IN_PAST) {
                    // A half year is stepped back as six months.
                    calendar.add(Calendar.MONTH, -6);
                } else if (type == TokenType.YEARS_IN_PAST) {
                    calendar.add(Calendar.YEAR, -1);
                }

                // the next key is built for the moved reference date
                currentBaseDate = calendar.getTime();
            }
        } else {
            // Without a period count there is a single key; if no reference date is given, its
            // date placeholders are left in the key as written.
            String currentKey = buildKeyTemplate(tokens, company, appId, name);
            currentKey = fillDatePlaceholders(currentKey, defaultDateRef == null ? null : defaultDateRef.getTime(), userId);
            keysUnique.add(currentKey);
        }
        List<String> keys = new ArrayList<>(keysUnique);
        return keys;
    }

    private void validate(LinkedList<Token> tokens, String tableId, String expression) throws StorageException {
        checkLimits(tokens, 1, 1, tableId, expression);
    }

    private String fillDatePlaceholders(String template, Long defaultDateRef, String userId) {
        if (defaultDateRef != null) {
            // The half-year placeholder is handled alone because "#yyyyH" begins with "#yyyy" and
            // would otherwise be partly replaced by the year rule below.
            if (template.contains("#yyyyH")) {
                template = template.replaceAll("#yyyyH", yearOfHalfFormat.format(defaultDateRef) + halfYearIndex(defaultDateRef));
            } else {
                // Longer placeholders are replaced before their prefixes ("#yyyyMMdd" and
                // "#yyyyMM01" before "#yyyyMM", all before "#yyyy"), so no shorter pattern eats
                // part of a longer one. After the switchover instant, "#yyyyMM01" becomes the
                // month followed by "01"; before it, the full day.
                template = template.replaceAll("#yyyyMMdd", dayFormat.format(defaultDateRef))
                        .replaceAll("#yyyyMM01", defaultDateRef > switchoverMillis ? monthFormat.format(defaultDateRef) + "01" : dayFormat.format(defaultDateRef))
                        .replaceAll("#yyyyw", weekFormat.format(defaultDateRef)).replaceAll("#yyyyMM", monthFormat.format(defaultDateRef))
                        .replaceAll("#yyyy", yearFormat.format(defaultDateRef));
            }
        }
        if (userId != null) {
            template = template.replaceAll("#userId", userId);
        }
        return template;
    }

    /**
     * Only one period suffix is appended, chosen in the order day, day-in-past, week, month, year,
     * half year, quarter; the user suffix always comes before it. For example, a USER token and a
     * WEEKS_IN_PAST token with company c, app a and name n give "rf_c_a_n_#userId_#yyyyw".
     */
    private String buildKeyTemplate(LinkedList<Token> tokens, String company, String appId, String name) {
        // Build Key Template
        String template = "rf_#company_#appId_#filterId";

        template = template.replaceAll("#company", company).replaceAll("#appId", appId).replaceAll("#filterId", name);

        boolean day = false;
        boolean dayInPast = false;
        boolean week = false;
        boolean month = false;
        boolean year = false;
        boolean halfYear = false;
        boolean quarterYear = false;
        boolean user = false;

        // timeBasis
        for (Token token : tokens) {
            if (token.getType() == TokenType.DAYS || token.getType() == TokenType.DAYS_IN_PAST || token.getType() == TokenType.TODAY) {
                // The count comes from the first counted period token in the whole list, not
                // necessarily from this token.
                int days = extractDayCount(tokens);
                // log all requests longer than 40 days to month level
                if (days > 40 && (System.currentTimeMillis() > switchoverMillis)) {
                    dayInPast = true;
                } else {
                    day = true;
                }
            } else if (token.getType() == TokenType.WEEKS_IN_PAST) {
                week = true;
            } else if (token.getType() == TokenType.MONTHS_IN_PAST) {
                month = true;
            } else if (token.getType() == TokenType.QUATER_YEARS_IN_PAST) {
                quarterYear = true;
            } else if (token.getType() == TokenType.HALF_YEARS_IN_PAST) {
                halfYear = true;
            } else if (token.getType() == TokenType.YEARS_IN_PAST) {
                year = true;
            } else if (token.getType() == TokenType.USER) {
                user = true;
            }
        }

        // append userIds
        if (user) {
            template += "_#userId";
        }
        // append timeBasis
        if (day) {
            template += "_#yyyyMMdd";
        } else if (dayInPast) {
            template += "_#yyyyMM01";
        } else if (week) {
            template += "_#yyyyw";
        } else if (month) {
            template += "_#yyyyMM";
        } else if (year) {
            template += "_#yyyy";
        } else if (halfYear) {
            template += "_#yyyyH";
        } else if (quarterYear) {
            template += "_#yyyyQ";
        }

        return template;
    }

    /**
     * The reference date and user id are read only when the root node is an OperatorNode with
     * values; in every other case the template is returned with its placeholders unfilled.
     */
    private String fillContext(Node2 node, String template, LinkedList<Token> tokens) {
        Long defaultDateRef = null;
        String userId = null;
        if (node instanceof OperatorNode) {
            OperatorNode operatorNode = (OperatorNode) node;
            if (operatorNode.getValues() != null) {
                defaultDateRef = operatorNode.getValues().getLongValue() != null ? operatorNode.getValues().getLongValue() : null;
                userId = operatorNode.getValues().getStringValue() != null ? operatorNode.getValues().getStringValue() : null;
            }
        }

        if (userId != null) {
            template = template.replaceAll("#userId", userId);
        }
        if (defaultDateRef != null) {
            // Each period token fills only its own placeholder, so the suffix chosen by
            // buildKeyTemplate is the one replaced.
            for (Token token : tokens) {
                if (token.getType() == TokenType.DAYS || token.getType() == TokenType.DAYS_IN_PAST || token.getType() == TokenType.TODAY) {
                    template = template.replaceAll("#yyyyMMdd", dayFormat.format(defaultDateRef)).replaceAll("#yyyyMM01", defaultDateRef > switchoverMillis ? monthFormat.format(defaultDateRef) + "01" : dayFormat.format(defaultDateRef));
                } else if (token.getType() == TokenType.WEEKS_IN_PAST) {
                    template = template.replaceAll("#yyyyw", weekFormat.format(defaultDateRef));
                } else if (token.getType() == TokenType.MONTHS_IN_PAST) {
                    template = template.replaceAll("#yyyyMM", monthFormat.format(defaultDateRef));
                } else if (token.getType() == TokenType.QUATER_YEARS_IN_PAST) {
                    template = template.replaceAll("#yyyyQ", quarterFormat.format(defaultDateRef));
                } else if (token.getType() == TokenType.HALF_YEARS_IN_PAST) {
                    template = template.replaceAll("#yyyyH", yearOfHalfFormat.format(defaultDateRef) + halfYearIndex(defaultDateRef));
                } else if (token.getType() == TokenType.YEARS_IN_PAST) {
                    template = template.replaceAll("#yyyy", yearFormat.format(defaultDateRef));
                }
            }
        }
        return template;
    }

    /**
     * Months 1 to 6 give 0 and months 7 to 12 give 1, judged in UTC; e.g. a date in month 8 yields
     * 1.
     */
    private int halfYearIndex(Long defaultDateRef) {
        DateTime dateTime = new DateTime(defaultDateRef, DateTimeZone.forID("UTC"));
        return dateTime.getMonthOfYear() > 6 ? 1 : 0;
    }

    /**
     * Each VARIABLE token is pushed into the tree through a VariableReplacer visitor carrying the
     * value looked up in data.
     */
    private void bindVariables(Node2 node, LinkedList<Token> tokens, Map<String, Object> data, Table table) {
        for (Token token : tokens) {
            if (token.getType() == TokenType.VARIABLE) {
                // A "@columnId/" prefix (10 characters) is stripped so that the rest is the data
                // key; e.g. "@columnId/abc" looks up "abc". Other variables use their full text as
                // the key.
                if (token.getText().startsWith("@columnId/")) {
                    String columnId = token.getText().substring(10);
                    node.accept(new VariableReplacer(columnId, data.get(columnId)));
                } else {
                    node.accept(new VariableReplacer(token.getText(), data.get(token.getText())));
                }
            }
        }
    }

    /**
     * Returns the number after the prefix of the first token whose type and prefix match, e.g.
     * "$DAYSINPAST_30" gives substring(12) = "30", so 30, and "$TODAY-3" gives 3. Returns null
     * when no such token exists; a non-numeric suffix makes parseInt throw NumberFormatException.
     */
    private Integer extractDayCount(LinkedList<Token> tokens) {
        for (Token token : tokens) {
            if (token.getType() == TokenType.DAYS && token.getText().startsWith("$DAYS_")) {
                return Integer.parseInt(token.getText().substring(6));
            } else if (token.getType() == TokenType.DAYS_IN_PAST && token.getText().startsWith("$DAYSINPAST_")) {
                return Integer.parseInt(token.getText().substring(12));
            } else if (token.getType() == TokenType.WEEKS_IN_PAST && token.getText().startsWith("$WEEKSINPAST_")) {
                return Integer.parseInt(token.getText().substring(13));
            } else if (token.getType() == TokenType.MONTHS_IN_PAST && token.getText().startsWith("$MONTHSINPAST_")) {
                return Integer.parseInt(token.getText().substring(14));
            } else if (token.getType() == TokenType.HALF_YEARS_IN_PAST && token.getText().startsWith("$HALFYEARSINPAST_")) {
                return Integer.parseInt(token.getText().substring(17));
            } else if (token.getType() == TokenType.YEARS_IN_PAST && token.getText().startsWith("$YEARSINPAST_")) {
                return Integer.parseInt(token.getText().substring(13));
            } else if (token.getType() == TokenType.TODAY && token.getText().startsWith("$TODAY-")) {
                return Integer.parseInt(token.getText().substring(7));
            }
        }
        return null;
    }

    /**
     * Returns the type of the first day, today, week, month, half-year or year token, or null when
     * none is present; cacheKeys uses it to choose the step size.
     */
    private Token.TokenType findPeriodType(LinkedList<Token> tokens) {
        for (Token token : tokens) {
            if (token.getType() == TokenType.DAYS || token.getType() == TokenType.DAYS_IN_PAST || token.getType() == TokenType.WEEKS_IN_PAST || token.getType() ==
                    TokenType.MONTHS_IN_PAST || token.getType() == TokenType.HALF_YEARS_IN_PAST || token.getType() == TokenType.YEARS_IN_PAST || token.getType() ==
                    TokenType.TODAY) {
                return token.getType();
            }
        }
        return null;
    }

    /**
     * Half-year, year and quarter tokens are not counted as date keywords. The user limit is
     * checked first, so when both limits are exceeded the user message is the one thrown. The
     * message arguments are table id, expression, limit and found count.
     */
    private void checkLimits(LinkedList<Token> tokens, int dateLimit, int userLimit, String tableId, String value) throws StorageException {

        int user = 0;
        int date = 0;
        for (Token token : tokens) {
            if (token.getType() == TokenType.DAYS || token.getType() == TokenType.TODAY || token.getType() == TokenType.DAYS_IN_PAST || token.getType() == TokenType.WEEKS_IN_PAST || token.getType() == TokenType.MONTHS_IN_PAST) {
                ++date;
            } else if (token.getType() == TokenType.USER) {
                ++user;
            }
        }
        if (user > userLimit) {
            throw new StorageException(StorageException.ErrorType.EXPRESSION_VALIDATION_INVALID_ARGUMENT, new FormattedMessage("To much $USERID keywords in expression: {1} for filter of table: {0}. Only {2} is allowed but found {3}", tableId, value, userLimit, user));
        } else if (date > dateLimit) {
            throw new StorageException(StorageException.ErrorType.EXPRESSION_VALIDATION_INVALID_ARGUMENT, new FormattedMessage("To much date type keywords ($DAYSINPAST_X, $WEEKSINPAST_X, $MONTHSINPAST_X ) in expression: {1} for filter of table: {0}. Only {2} is allowed but found {3}", tableId, value, dateLimit, date));
        }
    }
}
