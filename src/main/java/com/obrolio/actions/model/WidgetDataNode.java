/*
 * Holds one parsed action plus the links that place it in the action tree: the list it was parsed
 * into, its nested children and, for an if, its conditions and branches. Each node draws a unique,
 * increasing key when constructed. Children are parsed lazily from the value on first access, so
 * the value should be set before children are read or added.
 */
package com.obrolio.actions.model;

import com.obrolio.actions.ActionParser;

/**
 * One action as configured on a widget: its name (e.g. "gn:act_setClick") and its value (the
 * text of the attribute). A gn:act_if node also carries its expression (label), its conditions
 * (attributes) and its two branches (previous values when true, next values when false).
 */
public class WidgetDataNode {
	/**
	 * Last key drawn. It is shared by all nodes and changed only inside nextKey, so the first node
	 * gets 1.
	 */
	private static long lastKey = 0;

	private String name;
	private String value;
	private String label;
	private String tag;
	/**
	 * Stays -1 unless a for-each context with a row index was given.
	 */
	private int level = -1;
	private Object changes;
	private final long key;
	private WidgetDataNodeList children;
	private WidgetDataNodeList history;
	private WidgetDataNodeList attributes;
	private WidgetDataNodeList previousValues;
	private WidgetDataNodeList nextValues;

	public WidgetDataNode() {
		key = nextKey();
	}

	public WidgetDataNode(String name, String value) {
		this();
		this.name = name;
		this.value = value;
	}

	/**
	 * Synchronized so that nodes built on two threads never draw the same key.
	 */
	private static synchronized long nextKey() {
		return ++lastKey;
	}

	/**
	 * Unique key of this node within the run, used to link log lines of an action tree.
	 */
	public Long computeKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** Id of the widget that fired the action. */
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/** Row index inside a gn:act_forEach loop over the widget in {@link #getChanges()}. */
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public Object getChanges() {
		return changes;
	}

	public void setChanges(Object changes) {
		this.changes = changes;
	}

	/**
	 * The actions nested in this node's value (e.g. the actions a progress dialog runs after it
	 * shows), followed by the nodes added with {@link #addChild}.
	 */
	public WidgetDataNodeList getChildren() {
		// Built once: a value changed after the first call is not parsed again, and a null value
		// yields no nested actions.
		if (children == null) {
			children = new WidgetDataNodeList();
			// an if keeps its actions in its conditions and branches
			String nested = "gn:act_if".equals(name) ? null : ActionParser.nestedActions(value);
			if (nested != null) {
				// This node is passed as the action, so its tag carries over. With no parent and
				// no for-each context, the nested nodes get a separate new history list.
				children.addAll(ActionParser.parseActions(nested, this, null, null, null));
			}
		}
		return children;
	}

	public void addChild(WidgetDataNode child) {
		// Goes through getChildren, so nested actions are parsed first and added nodes follow
		// them.
		getChildren().add(child);
	}

	/** The list this node was parsed into; a loop blocks it to stop the rest of that list. */
	public WidgetDataNodeList getHistory() {
		if (history == null) {
			history = new WidgetDataNodeList();
		}
		return history;
	}

	public void setHistory(WidgetDataNodeList history) {
		this.history = history;
	}

	public WidgetDataNodeList getAttributes() {
		return attributes;
	}

	public void setAttributes(WidgetDataNodeList attributes) {
		this.attributes = attributes;
	}

	public WidgetDataNodeList getPreviousValues() {
		return previousValues;
	}

	public void setPreviousValues(WidgetDataNodeList previousValues) {
		this.previousValues = previousValues;
	}

	public WidgetDataNodeList getNextValues() {
		return nextValues;
	}

	public void setNextValues(WidgetDataNodeList nextValues) {
		this.nextValues = nextValues;
	}

	@Override
	public String toString() {
		// For a plain node this gives the parsable form back; e.g. name a with value x,y gives
		// "[a]|[x,y]".
		return "[" + name + "]|[" + value + "]";
	}
}
