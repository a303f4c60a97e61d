package com.talrovik.ag.storage.api.error.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.text.MessageFormat;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Provides {@link Describable} implementation, which formats post processed message by passed arguments.
 * 
 */
public class FormattedMessage implements Describable, Serializable {

    /**
     * One shared mapper is used by all messages; it is built once per class load rather than per
     * format call.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final String pattern;

    private final Object[] arguments;

    /**
     * Creates message for formatting.
     * 
     * @param pattern string pattern.
     * @param arguments arguments.
     */
    public FormattedMessage(String pattern, Object... arguments) {
        this.pattern = pattern;
        this.arguments = arguments;
    }

    /**
     * Formats message.
     * 
     * @return formatted message, or the pattern itself if it cannot be formatted.
     * @see {@link Describable#describe()}
     */
    @Override
    public String describe() {
        // A null or empty argument array returns the pattern untouched, so MessageFormat quoting
        // rules such as doubled apostrophes are not applied.
        if (ArrayUtils.isEmpty(this.arguments)) {
            return pattern;
        }
        final Object[] replacement = new Object[arguments.length];

        for (int i = 0; i < this.arguments.length; i++) {
            replacement[i] = formatArgument(this.arguments[i]);
        }
        try {
            // MessageFormat throws IllegalArgumentException for a malformed pattern, for example
            // an unclosed brace; describe() then falls back to the raw pattern instead of failing.
            return MessageFormat.format(pattern, replacement);
        } catch (final IllegalArgumentException e) {
            return pattern;
        }
    }

    private Object formatArgument(final Object argument) {
        if (argument == null || argument instanceof CharSequence || argument instanceof Character) {
            return argument;
        }

        // Numbers become plain strings so MessageFormat adds no locale grouping; for example 12345
        // prints as "12345", not "12,345".
        if (argument instanceof Number) {
            return argument.toString();
        }

        // Nested Describable arguments are expanded recursively through their own describe().
        if (argument instanceof Describable) {
            return ((Describable) argument).describe();
        }

        // Other objects are rendered as JSON, falling back to the object itself
        try {
            return mapper.writeValueAsString(argument);
        } catch (JsonProcessingException e) {
            return argument;
        }
    }

}
