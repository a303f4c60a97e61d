/*
 * Error records for entries of a generation archive, each pairing a cause with its entry path.
 * report() logs a record at error level through one shared slf4j logger. The subclasses only fix
 * the kind text and the exception type each one accepts: configuration, resource or read errors.
 */
package com.talrovik.ag.storage.couch.service.generation;

import com.talrovik.ag.storage.couch.service.generation.exceptions.ApiErrorException;
import com.talrovik.ag.storage.couch.service.generation.exceptions.ApiErrorWrapperException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Errors met while reading the entries of a generation archive; each is reported with the path of
 * its entry.
 */
public class GenerationErrors {

    private static final Logger log = LoggerFactory.getLogger(GenerationErrors.class);

    /**
     * Abstract so that every record must supply its kind text.
     */
    private abstract static class EntryError {

        private final Exception cause;
        private final String path;

        EntryError(Exception cause, String path) {
            this.cause = cause;
            this.path = path;
        }

        protected abstract String kind();

        public void report() {
            // For example, a FileReadError for "tables/a.xml" logs "read error in tables/a.xml: "
            // plus the cause's message, together with the cause's stack trace.
            log.error(kind() + " in " + path + ": " + cause.getMessage(), cause);
        }
    }

    public static class ConfigurationXmlError extends EntryError {
        /**
         * The constructor accepts only an ApiErrorException as its cause.
         */
        public ConfigurationXmlError(ApiErrorException cause, String path) {
            super(cause, path);
        }

        @Override
        protected String kind() {
            return "configuration error";
        }
    }

    public static class ResourceXmlError extends EntryError {
        public ResourceXmlError(ApiErrorWrapperException cause, String path) {
            super(cause, path);
        }

        @Override
        protected String kind() {
            return "resource error";
        }
    }

    public static class FileReadError extends EntryError {
        public FileReadError(IOException cause, String path) {
            super(cause, path);
        }

        @Override
        protected String kind() {
            return "read error";
        }
    }
}
