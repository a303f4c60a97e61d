/*
 * Checked exception that adds no fields, constructors or methods to Exception.
 */
package com.talrovik.ag.storage.couch.error;

public class QueryException extends Exception {
}
