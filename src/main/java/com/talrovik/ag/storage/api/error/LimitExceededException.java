/*
 * Unchecked exception that records a limit breach: which kind of limit, the affected Column, a
 * details map, and the used amount against the limit value, both as longs.
 */
package com.talrovik.ag.storage.api.error;

import com.talrovik.ag.storage.api.entity.Column;

import java.util.Map;

/**
 * LimitExceededException class.
 *
 */
public class LimitExceededException extends RuntimeException {

	/**
	 * Kind of exceeded limit.
	 *
	 */
	public enum LimitType {
		ATTACHMENT_DISABLED, ATTACHMENT_ONE_FILE_LIMIT, ATTACHMENT_ALL_FILE_LIMIT, ATTACHMENT_TOTAL_LIMIT,
		ROWS_COUNT_LIMIT;
	}

	private Map<String, Object> details;
	private Column column;
	private LimitType limitType;
	/**
	 * Limit usedValue
	 */
	private long usedValue;
	/**
	 * The value of limit
	 */
	private long limitValue;

	/**
	 * LimitExceededException constructor
	 */
	public LimitExceededException(final Map<String, Object> details, final Column column, final LimitType limitType,
			final long usedValue, final long limitValue) {
		// The arguments are stored as given; no message or cause reaches RuntimeException, so
		// getMessage() returns null.
		this.details = details;
		this.column = column;
		this.limitType = limitType;
		this.usedValue = usedValue;
		this.limitValue = limitValue;
	}
}
