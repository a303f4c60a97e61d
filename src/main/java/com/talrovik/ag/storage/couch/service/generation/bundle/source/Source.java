/*
 * Empty marker interface that EmptySource implements without adding members.
 */
package com.talrovik.ag.storage.couch.service.generation.bundle.source;

public interface Source {

}
