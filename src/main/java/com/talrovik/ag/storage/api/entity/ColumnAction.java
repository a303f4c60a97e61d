package com.talrovik.ag.storage.api.entity;

/**
 * Column specific actions
 */
public enum ColumnAction {
	/**
	 * Per-column permissions looked up by ColumnAcl action maps.
	 */
	READ,
	UPDATE;
}
