package com.talrovik.ag.storage.couch.service.generation.bundle.entry;

/**
 * Source represented by set of Entry instances.
 */
public interface EntrySource extends Iterable<Entry> {

}
