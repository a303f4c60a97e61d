package com.obrolio.actions;

import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.actions.model.WidgetDataNodeList;
import com.obrolio.logging.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses an action definition into nodes. A definition is a list of actions separated by ","
 * outside brackets; each action is "[name]|[value]", e.g.
 * "[gn:act_rawWriteValues]|[table,@+id/name],[gn:act_toLayoutClick]|[@+id/list]".
 * A value may hold brackets and so nested action lists. An if is
 * "[gn:act_if]|[expression]|[conditions]|[actions when true]|[actions when false]", where the
 * expression names the conditions a, b, c, d, f, ... in order.
 */
public class ActionParser {
	private static final String TAG = ActionParser.class.getName();

	public static WidgetDataNodeList parseActionsWithDefault(String definition, WidgetDataNode action,
			WidgetDataNode parentNode, ActionDeserializationOptions options) {
		return parseActions(definition, action, parentNode, options, null);
	}

	/**
	 * @param definition the action list text
	 * @param action the action whose value is parsed (may be null)
	 * @param parentNode the action that runs this list, linked as child for the log tree
	 * @param options the for-each context: the row index and the iterated widget
	 * @param history the list the parsed actions belong to; a new list when null
	 */
	public static WidgetDataNodeList parseActions(String definition, WidgetDataNode action, WidgetDataNode parentNode,
			ActionDeserializationOptions options, WidgetDataNodeList history) {
		WidgetDataNodeList nodes = new WidgetDataNodeList();
		if (definition == null) {
			return nodes;
		}
		WidgetDataNodeList owner = history != null ? history : nodes;
		for (String item : split(definition.trim(), ',')) {
			List<String> parts = split(item.trim(), '|');
			if (parts.isEmpty() || parts.get(0).trim().isEmpty()) {
				continue;
			}
			WidgetDataNode node = new WidgetDataNode();
			node.setName(unwrap(parts.get(0)));
			if (action != null && action.getTag() != null) {
				node.setTag(action.getTag());
			}
			if (node.getName().equals("gn:act_if")) {
				if (parts.size() < 4) {
					Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "Invalid if definition: " + item);
					continue;
				}
				node.setLabel(unwrap(parts.get(1)));
				node.setValue(item.substring(item.indexOf('|') + 1));
				node.setAttributes(parseActions(unwrap(parts.get(2)), node, node, options, null));
				node.setPreviousValues(parseActions(unwrap(parts.get(3)), node, node, options, null));
				if (parts.size() > 4) {
					node.setNextValues(parseActions(unwrap(parts.get(4)), node, node, options, null));
				}
			} else {
				node.setValue(parts.size() > 1 ? unwrap(item.substring(item.indexOf('|') + 1)) : "");
			}
			node.setHistory(owner);
			if (options != null) {
				if (options.getForEachIndex() != null) node.setLevel(options.getForEachIndex());
				node.setChanges(options.getForEachTarget());
			}
			if (parentNode != null) {
				node.addChild(parentNode);
			}
			nodes.add(node);
		}
		return nodes;
	}

	/**
	 * The action list nested in a value, starting at its first part of the form "[..]|[..]", or null.
	 */
	public static String nestedActions(String value) {
		if (value == null || !value.contains("]|[")) {
			return null;
		}
		int depth = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '[') {
				if (depth == 0 && (i == 0 || value.charAt(i - 1) == ',')
						&& split(value.substring(i), ',').get(0).contains("]|[")) {
					return value.substring(i);
				}
				depth++;
			} else if (c == ']') {
				depth--;
			}
		}
		return null;
	}

	/**
	 * Splits on the separator where it stands outside brackets.
	 */
	public static List<String> split(String text, char separator) {
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			} else if (c == separator && depth == 0) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts;
	}

	/**
	 * Drops the outer brackets of "[text]".
	 */
	public static String unwrap(String part) {
		String p = part.trim();
		if (p.length() >= 2 && p.charAt(0) == '[' && closingBracket(p, 0) == p.length() - 1) {
			return p.substring(1, p.length() - 1);
		}
		return p;
	}

	private static int closingBracket(String text, int open) {
		int depth = 0;
		for (int i = open; i < text.length(); i++) {
			if (text.charAt(i) == '[') {
				depth++;
			} else if (text.charAt(i) == ']' && --depth == 0) {
				return i;
			}
		}
		return -1;
	}
}
