package com.talrovik.ag.storage.api.entity;

/**
 * Base of the objects stored inside database documents.
 */
public abstract class DbDocument {
}
