/*
 * Operations that entry and table access checks test against granted actions.
 */
package com.talrovik.ag.storage.api.entity;

public enum Action {
	CREATE,
	READ,
	UPDATE,
	DELETE;
}
