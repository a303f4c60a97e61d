/*
 * An ordered ArrayList of nodes that takes a creation stamp from either constructor; the copy
 * constructor draws a fresh stamp rather than reusing the source's. Two lists built in millisecond
 * 1000 get the stamps 1000 and 1001.
 */
package com.obrolio.actions.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ordered list of parsed actions. The creation stamp identifies the list when a running loop
 * blocks it (ActionResolver.blockAction).
 */
public class WidgetDataNodeList extends ArrayList<WidgetDataNode> {
	private static long lastStamp = 0;
	private final long createdAt;

	public WidgetDataNodeList() {
		super();
		createdAt = nextStamp();
	}

	public WidgetDataNodeList(Collection<WidgetDataNode> nodes) {
		super(nodes);
		createdAt = nextStamp();
	}

	private static synchronized long nextStamp() {
		// System time, kept strictly increasing so two lists never share a stamp.
		lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
		return lastStamp;
	}

	public long getCreatedAt() {
		return createdAt;
	}
}
