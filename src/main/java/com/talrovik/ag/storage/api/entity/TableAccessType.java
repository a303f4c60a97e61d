/*
 * Two access levels for table entries: ALL and SUBUSERS_OWN.
 */
package com.talrovik.ag.storage.api.entity;

/**
 * Who may access the entries of a table.
 */
public enum TableAccessType {

    ALL, SUBUSERS_OWN

}
