package com.talrovik.ag.storage.couch.service.filter2;

import java.text.Collator;
import java.util.LinkedList;

/**
 * Filter parser to parse and build a parse tree and evaluate lazily
 *
 */
public class FilterParser {

    /**
     * Working copy of the input; parsing consumes it from the front.
     */
    LinkedList<Token> tokens;

    Token current;

    boolean reverseDates;

    public FilterParser(boolean reverseDates) {
        this.reverseDates = reverseDates;
    }

    /**
     * Parse node by token, consume them and build parse tree basing on them
     * @param input
     * @return returns resulting node
     */
    public Node2 parse(LinkedList<Token>input) {
        // Cloned so that popping tokens leaves the caller's list untouched. An empty input throws
        // NoSuchElementException on getFirst.
        tokens = (LinkedList<Token>) input.clone();
        current = tokens.getFirst();

        Node2 result =  parseExpression();
        // Rejects trailing tokens the grammar did not consume, such as an extra closing bracket.
        if (current.getType() != Token.TokenType.EPSILON) {
            throw new SyntaxException("Unexpected symbol %s found", current);
        }
        return result;
    }
    /**
     * Parse logical expression followed by comparison tail
     * @return resulting filter node
     */
    private Node2 parseExpression() {
        // The grammar is expression = logical [compare expression], logical = comparison [and/or
        // logical], comparison = operand [compare comparison]. AND and OR have the same precedence
        // and group to the right, so a AND b OR c parses as a AND (b OR c).
        Node2 left = parseLogical();
        return parseComparisonTail(left);
    }
    /**
     * Parse operand followed by comparison tail;
     * @return resulting filter node
     */
    private Node2 parseComparison() {
        Node2 left = parseOperand();
        return parseComparisonTail(left);
    }
    /**
     * Parse logical tail
      * @param left is left operand
     * @return resulting node
     */
    private Node2 parseLogicalTail(Node2 left) {
        Node2 result = left;
        if (isLogicalOperator(current.getType())) {
            Token.TokenType op = current.getType();
            advance();
            // The right side is parsed recursively, which makes chains nest to the right.
            Node2 right = parseLogical();
            result = new LogicalNode(left,right, op);
        }
        return result;
    }
    /**
     * Checks if logical operator and returns true if so
     * @param type of the token
     * @return true if logical type. For instance for logical and
     */
    private boolean isLogicalOperator(Token.TokenType type) {
        return type == Token.TokenType.AND_OPERATOR || type == Token.TokenType.OR_OPERATOR;
    }

    /**
     * Checks if comparison operator and returns true if so
     * @param type of the token
     * @return true if comparison type. For instance for comparison equals
     */
    private boolean isComparisonOperator(Token.TokenType type) {
        return type == Token.TokenType.MORE_THAN_OPERATION ||
                type == Token.TokenType.LESS_THAN_OPERATION ||
                type == Token.TokenType.EQUALS_OPERATION ||
                type == Token.TokenType.NOT_EQUALS_OPERATION ||
                type == Token.TokenType.MORE_THAN_OR_EQUALS_OPERATION ||
                type == Token.TokenType.LESS_THAN_OR_EQUALS_OPERATION;
    }
    /**
     * Parse comparison tail
     * @param left
     * @return resulting node
     */
    private Node2 parseComparisonTail(Node2 left) {
        Node2 result = left;
        if (isComparisonOperator(current.getType())) {
            Token.TokenType op = current.getType();
            advance();
            // A new Collator is used for each comparison node, with the default locale.
            Node2 right = parseComparison();
            result = new ComparisonNode(left,right, op, Collator.getInstance(), reverseDates);
        }
        return result;
    }
    /**
     * Parse logical expression
     * @return resulting node
     */
    private Node2 parseLogical() {
        Node2 left = parseComparison();
        return parseLogicalTail(left);
    }
    /**
     * Parse possible operand or bracketed expression
     * @return parsed node
     */
    private Node2 parseOperand() {
        Token.TokenType type = current.getType();
        if (type == Token.TokenType.OPEN_BRACKET) {
            advance();
            Node2 left = parseExpression();
            // After a bracketed expression, only a closing bracket is accepted.
            if (current.getType() != Token.TokenType.CLOSE_BRACKET) {
                throw new SyntaxException("Closing brackets expected", current);
            }
            advance();
            return left;
        }
        return parsePrimary();
    }
    /**
     * Main parser method. Parse  node depending on token type
     * @return parsed node
     */
    private Node2 parsePrimary() {
        Node2 node = null;
        Token.TokenType type = current.getType();
        if (type == Token.TokenType.NUMBER) {
            // The raw number text is passed on. Any conversion to a number happens inside
            // ConstantNode.
            node = new ConstantNode(current.getText());
            advance();
        }
        else if(type == Token.TokenType.VARIABLE) {
            node = new VariableNode(current.getText());
            advance();
        } else if (current.getType() == Token.TokenType.NULL) {
            node = new NullNode();
            advance();
        }else if (current.getType() == Token.TokenType.DAYS) {
            node = new DayOffsetNode(Node2.Type.DAYS_NODE, parseDayCount(current));
            advance();
        }
        else if (current.getType() == Token.TokenType.DAYS_IN_PAST) {
            node = new DayOffsetNode(Node2.Type.DAYS_IN_PAST_NODE, parseDayCount(current));
            advance();
        }
        else if (current.getType() == Token.TokenType.WEEKS_IN_PAST) {
            node = new WeeksInPastNode(parseDayCount(current));
            advance();
        }
        else if (current.getType() == Token.TokenType.MONTHS_IN_PAST) {
            node = new MonthsInPastNode(parseDayCount(current));
            advance();
        }
        else if (current.getType() == Token.TokenType.YEARS_IN_PAST) {
            node = new QuarterYearsInPastNode2(parseDayCount(current));
            advance();
        }
        else if (current.getType() == Token.TokenType.HALF_YEARS_IN_PAST) {
            node = new HalfYearsInPastNode(parseDayCount(current));
            advance();
        }
        else if (current.getType() == Token.TokenType.QUATER_YEARS_IN_PAST) {
            node = new QuarterYearsInPastNode(parseDayCount(current));
            advance();
        }
        else if (current.getType() == Token.TokenType.TODAY) {
            // $TODAY-n becomes midnight UTC n days back.
            node = new DayOffsetNode(Node2.Type.TODAYS_NODE, parseDayCount(current));
            advance();
        }
        else if (current.getType() == Token.TokenType.USER) {
            node = new UserNode();
            advance();
        }
        else if (current.getType() == Token.TokenType.FALSE) {
            node = new ConstantNode(Boolean.FALSE);
            advance();
        }
        else if (current.getType() == Token.TokenType.TRUE) {
            node = new ConstantNode(Boolean.TRUE);
            advance();
        }
        else if (type != Token.TokenType.EPSILON) {
            throw new SyntaxException("Unexpected symbol %s found", current);
        }
        else {
            throw new SyntaxException("Unexpected end of input");
        }
        return node;
    }

    /**
     * Select next token
     */
    private void advance() {
        // The current token is always the head of the list, so it is popped first.
        tokens.pop();
        if (tokens.isEmpty()) {
            // Sentinel for end of input, so callers never see an empty list. Position -1 marks it
            // as synthetic.
            current = new Token(Token.TokenType.EPSILON,"",-1);
        } else {
            current = tokens.getFirst();
        }
    }

    /**
     * Parse the offset count of a date token
     * @return parsed count, or null if the token carries none
     */
    private Integer parseDayCount(Token token) {
        // Each offset is the length of the matching prefix: "$DAYS_" has 6 characters, so
        // "$DAYS_25" gives 25.
        if (token.getType() == Token.TokenType.DAYS) {
            if (token.getText().startsWith("$DAYS_")) {
                return Integer.parseInt(token.getText().substring(6));
            }
        }
        if (token.getType() == Token.TokenType.DAYS_IN_PAST) {
            if (token.getText().startsWith("$DAYSINPAST_")) {
                return Integer.parseInt(token.getText().substring(12));
            }
        }
        if (token.getType() == Token.TokenType.WEEKS_IN_PAST) {
            if (token.getText().startsWith("$WEEKSINPAST_")) {
                return Integer.parseInt(token.getText().substring(13));
            }
        }
        if (token.getType() == Token.TokenType.MONTHS_IN_PAST) {
            if (token.getText().startsWith("$MONTHSINPAST_")) {
                return Integer.parseInt(token.getText().substring(14));
            }
        }
        if (token.getType() == Token.TokenType.QUATER_YEARS_IN_PAST) {
            if (token.getText().startsWith("$QUATERSINPAST_")) {
                return Integer.parseInt(token.getText().substring(15));
            }
        }
        if (token.getType() == Token.TokenType.HALF_YEARS_IN_PAST) {
            if (token.getText().startsWith("$HALFYEARSINPAST_")) {
                return Integer.parseInt(token.getText().substring(17));
            }
        }
        if (token.getType() == Token.TokenType.YEARS_IN_PAST) {
            if (token.getText().startsWith("$YEARSINPAST_")) {
                return Integer.parseInt(token.getText().substring(13));
            }
        }
        if (token.getType() == Token.TokenType.TODAY) {
            if (token.getText().startsWith("$TODAY-")) {
                return Integer.parseInt(token.getText().substring(7));
            }
        }
        // Reached when no prefix matches. Date nodes that then unbox the count throw
        // NullPointerException.
        return null;
    }
}
