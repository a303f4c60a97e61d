/*
 * ListView that measures either normally or to the total height of its rows. setExpanded picks the
 * mode, and onMeasure applies it on the next measure pass.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView that, once expanded, measures itself to the full height of all its rows, so it can
 * sit inside a ScrollView without scrolling on its own.
 */
public class ExpandableHeightListView extends ListView {

	/**
	 * Off by default, so the list measures like a plain ListView until setExpanded(true) is
	 * followed by a new measure.
	 */
	boolean expanded = false;

	public ExpandableHeightListView(Context context) {
		super(context);
	}

	public ExpandableHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isExpanded()) {
			// The largest height the spec can carry makes the list lay out every row.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			// Integer.MAX_VALUE >> 2 is 536870911, which fits the 30-bit size field of a
			// MeasureSpec. AT_MOST lets the list report the sum of its row heights up to that
			// size.
			super.onMeasure(widthMeasureSpec, expandSpec);

			ViewGroup.LayoutParams params = getLayoutParams();
			if (params != null) {
				// Writing the measured height into the layout params makes the parent keep the
				// full height on later layouts. Without params, only this pass is affected.
				params.height = getMeasuredHeight();
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
