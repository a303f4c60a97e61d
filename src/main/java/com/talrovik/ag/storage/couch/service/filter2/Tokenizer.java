/*
 * Splits a filter string into tokens by trying anchored regex rules in insertion order; the first
 * rule that matches at the start wins. The match and the whitespace after it are stripped, and the
 * loop continues until the input is empty. Before matching, " > " is inserted ahead of each
 * in-past marker so it reads as a comparison. Results build up in an instance list that each
 * tokenize call clears, so getTokens must be read after tokenize and before the next call.
 */
package com.talrovik.ag.storage.couch.service.filter2;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a filter expression string ("@columnId0/$DAYS_25 ==  same String") into tokens using a set of predefined patterns.
 * Return the identified tokens in the order they appear.
 */
public class Tokenizer {

    /**
     * Pairs a compiled pattern with the token type it emits.
     */
    private class TokenRule {

        /**
         * Rule that defines token sequence and type
         *
         * @param pattern
         * @param type
         */
        public TokenRule(Pattern pattern, Token.TokenType type) {
            this.pattern = pattern;
            this.type = type;
        }

        public final Pattern pattern;
        public final Token.TokenType type;
    }

    private LinkedList<TokenRule> rules;
    private LinkedList<Token> tokens;
    private static Tokenizer instance;

    public Tokenizer() {
        rules = new LinkedList<TokenRule>();
        tokens = new LinkedList<Token>();
    }

    /**
     * @return a new tokenizer with the default rules
     */
    public static Tokenizer getInstance() {
        // Each call builds a fresh tokenizer, so callers never share a tokens list.
        return createDefault();
    }

    private static Tokenizer createDefault() {
        Tokenizer tokenizer = new Tokenizer();
        // Rule order decides ties; two-character operators are added before "<" and ">" so "<=" is
        // not split.
        tokenizer.addRule("(AND|and)", Token.TokenType.AND_OPERATOR);
        tokenizer.addRule("(OR|or)", Token.TokenType.OR_OPERATOR);
        tokenizer.addRule("==", Token.TokenType.EQUALS_OPERATION);
        tokenizer.addRule("!=", Token.TokenType.NOT_EQUALS_OPERATION);
        tokenizer.addRule(">=", Token.TokenType.MORE_THAN_OR_EQUALS_OPERATION);
        tokenizer.addRule("<=", Token.TokenType.LESS_THAN_OR_EQUALS_OPERATION);

        tokenizer.addRule("<", Token.TokenType.LESS_THAN_OPERATION);
        tokenizer.addRule(">", Token.TokenType.MORE_THAN_OPERATION);


        tokenizer.addRule("\\(", Token.TokenType.OPEN_BRACKET);
        tokenizer.addRule("\\)", Token.TokenType.CLOSE_BRACKET);
        // Matches "12", "3.5", "12.", ".5" and "1e-3".
        tokenizer.addRule("(?:\\d+\\.?|\\.\\d)\\d*(?:[Ee][-+]?\\d+)?", Token.TokenType.NUMBER);
        tokenizer.addRule("\\$NULL", Token.TokenType.NULL);
        tokenizer.addRule("\\$TRUE", Token.TokenType.TRUE);
        tokenizer.addRule("\\$FALSE", Token.TokenType.FALSE);
        // Counts are 1 to 2 digits (3 for DAYSINPAST). "$DAYS_123" yields "$DAYS_12" and then a
        // NUMBER token "3".
        tokenizer.addRule("\\$DAYS_([0-9]{1,2})", Token.TokenType.DAYS);
        tokenizer.addRule("\\$DAYSINPAST_([0-9]{1,3})", Token.TokenType.DAYS_IN_PAST);
        tokenizer.addRule("\\$WEEKSINPAST_([0-9]{1,2})", Token.TokenType.WEEKS_IN_PAST);
        tokenizer.addRule("\\$MONTHSINPAST_([0-9]{1,2})", Token.TokenType.MONTHS_IN_PAST);
        tokenizer.addRule("\\$QUATERSINPAST_([0-9]{1,2})", Token.TokenType.QUATER_YEARS_IN_PAST);
        tokenizer.addRule("\\$YEARSINPAST_([0-9]{1,2})", Token.TokenType.YEARS_IN_PAST);
        tokenizer.addRule("\\$HALFYEARSINPAST_([0-9]{1,2})", Token.TokenType.HALF_YEARS_IN_PAST);
        tokenizer.addRule("\\$TODAY-([0-9]{1,2})", Token.TokenType.TODAY);
        tokenizer.addRule("\\$USERID", Token.TokenType.USER);
        // \w admits digits and underscores after the first character, so "@columnId/$DAYS_25" is
        // one VARIABLE token.
        tokenizer.addRule("@columnId/[\\$a-zA-Z]\\w*", Token.TokenType.VARIABLE);
        return tokenizer;
    }

    /**
     * Adds pattern to recognition
     *
     * @param pattern
     * @param token
     */
    public void addRule(String pattern, Token.TokenType token) {
        // The ^ anchor makes find() match only at the start of the remaining input, and the outer
        // group is the whole match.
        rules.add(new TokenRule(Pattern.compile("^(" + pattern + ")"), token));
    }

    /**
     * Splits input into tokens
     *
     * @param str to parse
     */
    public void tokenize(String str) {

        String original = str.trim();

        // Every occurrence is prefixed, so "@columnId/x $DAYSINPAST_3" yields VARIABLE, >,
        // DAYS_IN_PAST. A marker already preceded by an operator gains a second ">".
        original = original.replace("$DAYSINPAST", " > $DAYSINPAST");
        original = original.replace("$WEEKSINPAST", " > $WEEKSINPAST");
        original = original.replace("$MONTHSINPAST", " > $MONTHSINPAST");
        original = original.replace("$QUATERSINPAST", " > $QUATERSINPAST");
        original = original.replace("$YEARSINPAST", " > $YEARSINPAST");
        original = original.replace("$HALFYEARSINPAST", " > $HALFYEARSINPAST");


        // Remaining input is always trimmed, so pos minus its length is the offset already
        // consumed. For "1 == 2", "==" is recorded at 2.
        int pos = original.length();
        String input = original;
        tokens.clear();
        while (!input.equals("")) {
            int length = input.length();
            boolean matched = false;

            for (TokenRule r : rules) {
                Matcher mr = r.pattern.matcher(input);
                if (mr.find()) {
                    matched = true;
                    String value = mr.group().trim();
                    // replaceFirst removes the anchored match, and trim ensures the next rule sees
                    // a token's first character.
                    input = mr.replaceFirst("").trim();
                    tokens.add(new Token(r.type, value, pos - length));
                    break;
                }
            }
            // Tokens recognised before the failure stay in the list.
            if (!matched) throw new SyntaxException("Unexpected character in input: " + input);
        }
    }

    public LinkedList<Token> getTokens() {
        // Returns the live list, which the next tokenize call clears.
        return tokens;
    }
}
