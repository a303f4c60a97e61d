/*
 * Shows table rows as an expandable list: rows are grouped by the column set through the
 * gn:groupByColumn method, and each group lists the distinct values of the column named by the
 * tag's gn:data_columns_id. setData collects these into a map of sets, and prepareListData turns
 * that map into header and child lists and installs a new adapter each time. groupByColumnName
 * must be set before setData, otherwise no column matches it and every child falls under a null
 * group.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.ExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class GnExpandableListView extends ExpandableListView implements GnWidgetDataChanges, GnWidgetLifeCycle {

	private static String TAG = GnExpandableListView.class.getName();

	Context context;

	String groupByColumnName;

	String displayedColumnName;

	ExpandableListAdapter listAdapter;

	/**
	 * Maps each group text to its set of distinct child texts; the HashSet drops duplicate
	 * children, and group and child order follow hash iteration, not row order.
	 */
	HashMap<String, HashSet<String>> result;

	List<String> listDataHeader;

	HashMap<String, List<String>> listDataChild;

	public GnExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public GnExpandableListView(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public boolean invokeObrolioMethod(String widget, View invoker, String gnMethod, String data, XmlLayoutInflater caller) {
		// Only gn:groupByColumn is handled; any other method returns false so it is not claimed.
		switch (gnMethod) {
			case "gn:groupByColumn":
				groupByColumnName = data;
				break;
			default:
				return false;
		}

		return true;
	}

	public void clearData() {
		// Keeps the previous displayed column when the tag has no gn:data_columns_id; clearing
		// then rebuilds an empty adapter.
		displayedColumnName = StringUtils2.getMapValue("gn:data_columns_id", this.getTag()) != null ? StringUtils2.getMapValue("gn:data_columns_id",
				this.getTag()) : displayedColumnName;
		this.result = new HashMap<>();
		prepareListData();
	}

	private boolean prepareListData() {

		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<String>>();

		for (String group : this.result.keySet()) {
			listDataHeader.add(group);

			List<String> childData = new ArrayList<>();
			for (String child : result.get(group)) {
				childData.add(child);
			}

			listDataChild.put(group, childData);
		}

		listAdapter = new ExpandableListAdapter(context, listDataHeader, listDataChild);

		setAdapter(listAdapter);

		return true;
	}

	@Override
	public boolean setData(GnValue data) {
		if (data == null) {
			Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", this.getTag()) + ", type: NULL): NULL");
			clearData();
			return true;
		} else {
			Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", this.getTag()) + ", type: "
					+ data.getDatatype() + "): " + data.valueToString());
		}
		// A null data argument is logged above and clears the list.
		DtRows temp = (DtRows) data.getValue();

		this.displayedColumnName = StringUtils2.getMapValue("gn:data_columns_id", this.getTag()) != null ? StringUtils2.getMapValue("gn:data_columns_id",
				this.getTag()) : displayedColumnName;
		this.result = new HashMap<>();

		for (Map<String, GnValue> row : temp.getRows()) {
			String group = null, child = null;
			for (Map.Entry<String, GnValue> rowEntry : row.entrySet()) {
				// Wrapped values are HashMaps whose "value" entry holds the text; others use
				// toString. A column matching both names counts only as the group.
				Object value = rowEntry.getValue().getValue();
				if (rowEntry.getKey().equals(groupByColumnName)) {
					group = value instanceof HashMap ? ((HashMap) value).get("value").toString() : value.toString();
				} else if (rowEntry.getKey().equals(displayedColumnName)) {
					child = value instanceof HashMap ? ((HashMap) value).get("value").toString() : value.toString();
				}
			}
			// Rows lacking a column leave the group or child null, and null is kept as its own key
			// or entry. For example, rows (A, x), (A, x), (B, y) give group A with child x and
			// group B with child y.
			if (result.get(group) == null) {
				result.put(group, new HashSet<String>());
			}
			result.get(group).add(child);
		}
		return prepareListData();
	}

	@Override
	public boolean addData(GnValue data) {
		return false;
	}

	@Override
	public void backLoad() {
	}

	@Override
	public GnValue getData() {
		// Reading back is not supported; this returns null.
		return null;
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	@Override
	public void removeWidget() {
	}

	@Override
	public void setupWidget() {
	}

	@Override
	public void onAllMethodsInvoked(View mCurrentTagElement) {
	}

	@Override
	public void setGlobalEventHandlerReference(ActionResolver mETAGEventHandler) {
	}

	@Override
	public void onSetTagComplete(Object data) {
	}
}
