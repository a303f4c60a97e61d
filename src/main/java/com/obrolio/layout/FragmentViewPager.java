/*
 * Shows one cached screen view at a time inside a FrameLayout, picked by its index in rootIds, and
 * records navigation for going back. setCurrentItem pushes the outgoing index onto
 * LayoutActivity's pagerStack, then swaps the child for the ViewCache entry of the new root id. It
 * also refreshes the current screen id and a text GnValue holding that screen's name.
 * getPreviousScreenValue reflects the previousScreenId that was set before the last switch.
 * setRootIds must be called before any switch, because every index is looked up in that list.
 */
package com.obrolio.layout;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.resources.ResourcePaths;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.StringUtils2;

import java.util.ArrayList;

public class FragmentViewPager extends FrameLayout {
	private static String TAG = FragmentViewPager.class.getName();
	Context context;
	String currentScreenVariableId = null;
	String lastScreenVariableId = null;
	ArrayList<Integer> rootIds = new ArrayList<Integer>();
	int currentItem = 0;
	String currentScreenId = null;
	String previousScreenId = null;

	GnValue currentScreenValue = new GnValue();
	GnValue previousScreenValue = new GnValue();

	public FragmentViewPager(Context context) {
		super(context);
		this.context = context;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Example: with currentItem 2 and an empty stack, setCurrentItem(5) pushes 2 and shows the
	 * view for rootIds[5]. setCurrentItem(2, true) then switches back without pushing anything.
	 * Calling with the current index pushes nothing but still re-attaches the same cached view.
	 * Any exception is printed and swallowed, so a failure after removeAllViews leaves the pager
	 * with no child.
	 */
	public void setCurrentItem(int index, boolean back) {
		try {

			Logger2.logGroup(LogGroup.INFO, TAG, "Switching to view: setCurrentItem(): newItem=" + index + ", currentItem="+ getCurrentItem());
			if (previousScreenId != null) {
				previousScreenValue.setDatatype(DataType.TEXT);
				previousScreenValue.setValue(new DtText(previousScreenId.replace(ResourcePaths.idPrefix, "")));
			}
			if (index != getCurrentItem()) {
				
				// The push is skipped when the stack is locked or its top already equals the
				// current index, so repeated switches do not stack duplicates.
				if (LayoutActivity.instance != null && !LayoutActivity.instance.pagerStackLocked && LayoutActivity.instance.pagerStack != null && (LayoutActivity.instance.pagerStack.size() == 0 || (LayoutActivity.instance.pagerStack.size() > 0 && LayoutActivity.instance.pagerStack.peek() != getCurrentItem())) && !back) {
					LayoutActivity.instance.pagerStack.push(getCurrentItem());

					Logger2.logGroup(LogGroup.INFO, TAG, "Switching to view: pagerStack after ADD: " + LayoutActivity.instance.pagerStack);
				}
				this.currentItem = index;
			}
			removeAllViews();
			View childView = ViewCache.getView(rootIds.get(getCurrentItem()));
			currentScreenValue = new GnValue();
			currentScreenValue.setDatatype(DataType.TEXT);
			currentScreenValue.setValue(new DtText(LayoutActivity.instance.idNames.get(rootIds.get(getCurrentItem())).toString().replace(ResourcePaths.idPrefix, "")));
			Logger2.logGroup(LogGroup.INFO, TAG, "Switching to view: " + getCurrentItem() + " - " + StringUtils2.getMapValue("android:id", childView.getTag()));
			currentScreenId = StringUtils2.getMapValue("android:id", childView.getTag());
			Logger2.logGroup(LogGroup.INFO, TAG, "Switching to view: " + getCurrentItem() + " - " + currentScreenId);
			this.addView(childView);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * @param rootIds the rootIds to set
	 */
	public void setRootIds(ArrayList<Integer> rootIds) {
		this.rootIds = rootIds;
	}

	/**
	 * @return the currentItem
	 */
	public int getCurrentItem() {
		return currentItem;
	}

	public View getCurrentView() {
		return this.getChildAt(0);
	}

	public void setPreviousScreenId(String previousScreenId) {
		this.previousScreenId = previousScreenId;
	}

	public String getPreviousScreenId() {
		return previousScreenId;
	}

	public String getCurrentScreenId() {
		return currentScreenId;
	}

	public GnValue getCurrentScreenValue() {
		return currentScreenValue;
	}


	public GnValue getPreviousScreenValue() {
		return previousScreenValue;
	}
}
