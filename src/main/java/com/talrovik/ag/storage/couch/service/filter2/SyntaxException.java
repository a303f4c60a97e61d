/*
 * A parse error that may carry the offending token; getMessage puts the token's text in place of
 * every %s.
 */
package com.talrovik.ag.storage.couch.service.filter2;

/**
 * Represents a syntax exception that can occur during parsing process
 *
 */
public class SyntaxException extends RuntimeException {

    private Token token = null;

    public SyntaxException(String message) {
        super(message);
    }

    public SyntaxException(String message, Token token) {
        super(message);
        this.token = token;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        // With token ")", "Unexpected symbol %s found" becomes "Unexpected symbol ) found".
        return token != null ?
                message.replace("%s", token.getText()) : message;
    }
}
