/*
 * Marker Source implementation that adds no members of its own.
 */
package com.talrovik.ag.storage.couch.service.generation.bundle.source;

public class EmptySource implements Source {

}
