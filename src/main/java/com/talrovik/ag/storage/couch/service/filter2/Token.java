package com.talrovik.ag.storage.couch.service.filter2;

/**
 * Represents a token. A parsing input contains tokens of different types.
 * This class represents such token. You can say it is a piece of filter expression with some type
 * defined. Token sequence defined by @columnId0/$TODAY-1 == "someUserId" should be translated to AST;
 */
public class Token {

    /**
     * position is an offset in the tokenized input, used only in toString.
     */
    public Token(TokenType type, String value, int position) {
        this.type = type;
        this.text = value;
        this.position = position;
    }

    private final TokenType type;
    private final String text;
    private final int position;


    /**
     * Returns type of the Token
     */
    public TokenType getType() {
        return type;
    }

    /**
     * @return A sequence of characters as found in the input.
     */
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "Token [ tokenType = " + type + ", sequence " + text + ", pos " + position + "]";
    }


    /**
     * Enumerated token type
     */
    public enum TokenType {
        /**
         * Sentinel type for end of input. The tokenizer never produces it.
         */
        EPSILON,
        VARIABLE,
        NUMBER,
        NULL,
        TRUE,
        FALSE,
        EQUALS_OPERATION,
        NOT_EQUALS_OPERATION,
        MORE_THAN_OPERATION,
        MORE_THAN_OR_EQUALS_OPERATION,
        LESS_THAN_OPERATION,
        LESS_THAN_OR_EQUALS_OPERATION,
        OR_OPERATOR,
        AND_OPERATOR,
        OPEN_BRACKET,
        CLOSE_BRACKET,
        USER,
        DAYS,
        TODAY,
        DAYS_IN_PAST,
        WEEKS_IN_PAST,
        MONTHS_IN_PAST,
        YEARS_IN_PAST,
        HALF_YEARS_IN_PAST,
        QUATER_YEARS_IN_PAST;
    }
}
