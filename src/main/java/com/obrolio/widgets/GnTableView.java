/*
 * Table widget built on ExpandedListAdapter: once its tag is set it marks its data as rows, and
 * clearData drops the data and removes every child view.
 */
package com.obrolio.widgets;

import android.content.Context;

import com.obrolio.entities.DataType;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

public class GnTableView extends ExpandedListAdapter implements GnWidgetDataChanges,  GnWidgetLifeCycle {

	public GnTableView(Context context)
	{
		super(context);
	}

	@Override
	public void onSetTagComplete(Object layout)
	{
		dataType = DataType.ROWS;
	}

	public void clearData() {
		data = null;
		removeAllViews();
	}
}
