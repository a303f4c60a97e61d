/*
 * Turns exceptions raised while loading configuration, resource and other files into readable
 * reports and rethrows them as NullableApiErrorException. A report subclass is made for one caught
 * exception and a file or scope name, and it builds its text lazily: a header, then the cause
 * chain walked outermost first. Each link is routed, through a static table of handlers keyed by
 * exact exception class, to a protected hook that subclasses override to keep the exception they
 * need. Links without a handler add their message instead. throwError then copies that text, lets
 * appendDetails add a sentence with numbered placeholders and their values, and throws.
 */
package com.talrovik.ag.storage.couch.service.generation;

import com.talrovik.ag.storage.api.error.message.Describable;
import com.talrovik.ag.storage.api.error.message.FormattedMessage;
import com.talrovik.ag.storage.couch.service.generation.exceptions.ApiErrorException;
import com.talrovik.ag.storage.couch.service.generation.exceptions.ApiErrorWrapperException;
import com.talrovik.ag.storage.couch.service.generation.exceptions.NullableApiErrorException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXParseException;

public class ErrorMessageBuilder {

    protected static final Logger LOG = LoggerFactory.getLogger(ErrorMessageBuilder.class);
    /**
     * Filled once in the static block and only read afterwards. Lookup is by exact class, so a
     * subclass such as FileNotFoundException finds no handler and is reported through its plain
     * message.
     */
    private static final Map<Class<? extends Throwable>, ErrorHandler<? extends Throwable>> handlers;

    static {
        handlers = new HashMap<>();
        handlers.put(SAXParseException.class, new SaxParseErrorHandler());
        handlers.put(IOException.class, new IoExceptionHandler());
        handlers.put(ApiErrorWrapperException.class, new ResourceErrorHandler());
        handlers.put(ApiErrorException.class, new ConfigurationErrorHandler());
    }

    private interface ErrorHandler<CAUGHT extends Throwable> {

        void handle(CAUGHT thrown, ErrorReport<CAUGHT> errorReport);
    }

    public static class ConfigurationXmlError extends ScopedErrorReport<ApiErrorException> {

        /**
         * Checked in this order by describeInvalidType; the first key found quoted in the parser
         * message decides the wording.
         */
        private static final List<String> invalidTypeKeys = Arrays.asList("uploadTypeString", "fileTypeString");

        private static String minLengthPrefix = "cvc-minLength-valid: ";

        private SAXParseException saxError;

        public ConfigurationXmlError(ApiErrorException error, String tableName) {
            super(error, tableName, error.getError());
        }

        @Override
        protected void appendHeader() {
            report.append("Configuration XML Error !");
        }

        @Override
        protected void handleSaxError(SAXParseException error) {
            super.handleSaxError(error);
            // Kept so that appendDetails can report the line and the reason. When a chain holds
            // several SAX errors, the last one visited, which is the innermost, wins.
            saxError = error;
        }

        @Override
        protected void appendDetails(StringBuffer sb, List<Object> paramList) {
            super.appendDetails(sb, paramList);
            if (saxError != null) {
                String message = saxError.getMessage();
                String messageKey = "Invalid content";
                // When the message contains "Invalid content", the reason is the text from there
                // up to, but not including, the character before the next period. With no period,
                // the reason stays just "Invalid content".
                int invalidContent = message.indexOf(messageKey);
                if (invalidContent > -1) {
                    int endIdx = message.indexOf('.', invalidContent);
                    if (endIdx > -1) {
                        messageKey = message.substring(invalidContent, endIdx - 1);
                    }
                } else {
                    // Otherwise a type-specific wording is tried; if neither type key appears, the
                    // reason stays "Invalid content".
                    messageKey = describeInvalidType(messageKey, message);
                }
                int lineNumber = saxError.getLineNumber();
                // Continues the base sentence, which already uses {0} for the table name, so the
                // line number and the reason become {1} and {2}.
                sb.append(" The parser failed at line {1} because {2}.");
                paramList.add(lineNumber);
                paramList.add(messageKey);
            }
        }

        /**
         * For a message quoting 'uploadTypeString' or 'fileTypeString', returns "uploadType is
         * invalid: " or "fileType is invalid: " followed by the trimmed message; otherwise returns
         * messageKey unchanged.
         */
        private String describeInvalidType(String messageKey, String message) {
            for (String typeTagName : invalidTypeKeys) {
                String typeKey = quote(typeTagName);
                if (!message.contains(typeKey)) {
                    continue;
                }
                if ("uploadTypeString".equals(typeTagName)) {
                    messageKey = "uploadType is invalid: " + stripPrefix(message, typeKey);
                } else if ("fileTypeString".equals(typeTagName)) {
                    messageKey = "fileType is invalid: " + stripPrefix(message, typeKey);
                }
                break;
            }
            return messageKey;
        }

        private String quote(String s) {
            return "'" + s + "'";
        }

        /**
         * Cuts out the part between the minLength prefix and " for type '<key>'", or runs to the
         * end when that suffix is absent. For example, "cvc-minLength-valid: too short for type
         * 'fileTypeString'." gives "too short". Without the prefix, the whole message is returned.
         */
        private String stripPrefix(String message, String typeKey) {
            String result = message;
            int in = message.indexOf(minLengthPrefix);
            if (in > -1) {
                int msgLen = message.length();
                int endIdx = message.indexOf(" for type " + typeKey);
                if (endIdx <= -1) {
                    endIdx = msgLen;
                }
                result = message.substring(in + minLengthPrefix.length(), endIdx);
            }
            return result;
        }
    }

    public static class ResourceXmlError extends ScopedErrorReport<ApiErrorWrapperException> {

        public ResourceXmlError(ApiErrorWrapperException error, String resourceName) {
            super(error, resourceName, error.getError());
        }

        @Override
        protected void appendHeader() {
            report.append("Resource XML Error !");
        }

        @Override
        protected void handleWrapperError(ApiErrorWrapperException error) {
            super.handleWrapperError(error);
        }
    }

    /**
     * Report for a file that could not be read; its details replace the base sentence rather than
     * extend it.
     */
    public static class FileReadError extends ErrorReport<IOException> {

        private IOException ioError;

        public FileReadError(IOException thrown, String fileName) {
            super(thrown, fileName);
        }

        @Override
        protected void appendHeader() {
            report.append("IO Error !");
        }

        @Override
        protected void handleIoError(IOException error) {
            super.handleIoError(error);
            // Only set when the chain holds an IOException of exactly that class, because the
            // handler lookup is by exact class; otherwise the details omit the reason.
            ioError = error;
        }

        @Override
        protected void appendDetails(StringBuffer sb, List<Object> paramList) {
            sb.append(" The file '{0}' could not be read");
            paramList.add(fileName);
            if (ioError != null) {
                String message = ioError.getMessage();
                sb.append(" because {1}");
                paramList.add(message);
            }
        }
    }

    /**
     * Base of every report. The constructor is private, so only classes nested in
     * ErrorMessageBuilder can extend it.
     */
    public abstract static class ErrorReport<CAUGHT extends Throwable> {

        protected final CAUGHT caught;
        protected final String fileName;
        /**
         * Null until the first toString call; after that it holds the header and cause-chain text
         * and is never rebuilt.
         */
        protected StringBuffer report;

        private ErrorReport(CAUGHT thrown, String fileName) {
            caught = thrown;
            this.fileName = fileName;
        }

        /**
         * Synchronized so that two threads cannot both build the report; later calls return the
         * cached text.
         */
        public synchronized String toString() {
            if (report == null) {
                report = new StringBuffer(250);
                appendHeader();
                appendError(caught);
            }
            return report.toString();
        }

        private void appendError(CAUGHT t) {
            // The handler calls back into this report's hook, so a subclass captures the exception
            // there instead of having its message appended.
            ErrorHandler<CAUGHT> handler = handlerFor(t);

            if (handler != null) {
                handler.handle(t, this);
            } else {
                appendMessage(t);
            }
            final Throwable cause = t.getCause();
            if (cause != null) {
                @SuppressWarnings("unchecked")
                final CAUGHT ca = (CAUGHT) cause;
                appendError(ca);
            }
        }

        private void appendMessage(CAUGHT t) {
            String m = t.getMessage();
            report.append(m).append('\n');
        }

        @SuppressWarnings("unchecked")
        private <T extends Throwable> ErrorHandler<T> handlerFor(T th) {
            Class<?> thrownClass = th.getClass();
            final ErrorHandler<?> errorHandler = handlers.get(thrownClass);
            return (ErrorHandler<T>) errorHandler;
        }

        /**
         * The base hooks only log at debug level and add nothing to the report, so an exception
         * that has a handler contributes no line of its own.
         */
        protected void handleApiError(ApiErrorException error) {
            String message = error.getMessage();
            LOG.debug(message);
        }

        protected void handleWrapperError(ApiErrorWrapperException error) {
            String message = error.getMessage();
            LOG.debug(message);
        }

        protected void handleSaxError(SAXParseException error) {
            String message = error.getMessage();
            LOG.debug(message);
        }

        protected void handleIoError(IOException error) {
            String message = error.getMessage();
            LOG.debug(message);
        }

        private final void doThrow() throws NullableApiErrorException {
            throw new NullableApiErrorException(toFormattedMessage(), caught);
        }

        protected final FormattedMessage toFormattedMessage() {
            // Expects the report to be built already, which throwError ensures. It works on a
            // copy, so repeated calls do not pile detail sentences into the cached text.
            StringBuffer sb = new StringBuffer(report);
            List<Object> paramList = new LinkedList<>();
            appendDetails(sb, paramList);

            return new FormattedMessage(sb.toString(), paramList.toArray(new Object[paramList.size()])) {
                /**
                 * Make the method accessible !!
                 */
                public String describe() {
                    return super.describe();
                }
            };
        }

        /**
         * Append more information to the report if possible
         */
        protected void appendDetails(StringBuffer sb, List<Object> paramList) {
            sb.append(" The file {0} contains an error.");
            paramList.add(fileName);
        }

        protected abstract void appendHeader();

        /**
         * Builds the report if needed and always ends by throwing, with the original exception
         * attached as the cause.
         */
        public final void throwError() throws NullableApiErrorException {
            if (report == null) {
                toString();
            }
            doThrow();
        }
    }

    /**
     * Report whose file name is a scope, such as a table or resource name, and which also keeps
     * the Describable error taken from the caught exception.
     */
    private abstract static class ScopedErrorReport<CAUGHT extends Throwable> extends ErrorReport<CAUGHT> {

        private final Describable describable;

        public ScopedErrorReport(CAUGHT thrown, String scope, Describable rootCause) {
            super(thrown, scope);
            this.describable = rootCause;
        }
    }

    private final static class IoExceptionHandler implements ErrorHandler<IOException> {

        @Override
        public void handle(IOException thrown, ErrorReport<IOException> errorReport) {
            ((ErrorReport<?>) errorReport).handleIoError(thrown);
        }
    }

    private final static class ResourceErrorHandler implements ErrorHandler<ApiErrorWrapperException> {

        @Override
        public void handle(ApiErrorWrapperException thrown, ErrorReport<ApiErrorWrapperException> errorReport) {
            ((ErrorReport<?>) errorReport).handleWrapperError(thrown);
        }
    }

    private final static class ConfigurationErrorHandler implements ErrorHandler<ApiErrorException> {

        @Override
        public void handle(ApiErrorException thrown, ErrorReport<ApiErrorException> errorReport) {
            ((ErrorReport<?>) errorReport).handleApiError(thrown);
        }
    }

    private final static class SaxParseErrorHandler implements ErrorHandler<SAXParseException> {

        @Override
        public void handle(SAXParseException thrown, ErrorReport<SAXParseException> errorReport) {
            ((ErrorReport<?>) errorReport).handleSaxError(thrown);
        }
    }
}
