/*
 * Process-wide static cache of screen root views keyed by view id, with a separate list of
 * retained ids. removeView and clearAll release bitmaps and child views before they drop entries.
 * removeView also clears the matching ViewRegistry screen and removes the id from the activity's
 * rootIds.
 */
package com.obrolio.layout;

import android.view.View;
import android.view.ViewGroup;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.utils.BitmapUtils;
import com.obrolio.utils.StringUtils2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ViewCache {
	
	private static HashMap<Integer, View> viewCache = new HashMap<Integer, View>();
	private static List<Integer> retainedIds = new ArrayList<Integer>();


	public static void addViews(HashMap<Integer, View> views) {
		viewCache.putAll(views);
	}

	public static void removeView(int viewId) {
		if (viewCache.containsKey(viewId)) {
			ViewGroup v = (ViewGroup) viewCache.get(viewId);
			ViewRegistry.clearScreen(StringUtils2.getMapValue("android:id", v.getTag()));
			BitmapUtils.releaseViewBackgrounds(v);
			v.removeAllViews();
			viewCache.remove(viewId);
			// Integer.valueOf makes this remove the id by value; a plain int would be taken as a
			// list index.
			LayoutActivity.instance.rootIds.remove(Integer.valueOf(viewId));
		}
	}
	
	public static void retainId(int viewId) {
		// The contains check keeps each id in the list at most once.
		if (!retainedIds.contains(viewId)) {
			retainedIds.add(viewId);
		}
	}
	
	public static boolean isRetained(int viewId) {
		return retainedIds.contains(viewId);
	}

	public static View getView(int viewId) {
		 if (viewCache == null) {
	            return null;
	        }
	        return viewCache.get(viewId);
	}

	public static boolean containsView(int viewId) {
		return viewCache.containsKey(viewId);
	}

	public static void clearAll() {
		for (int key : viewCache.keySet()) {
			ViewGroup v = (ViewGroup) viewCache.get(key);
			BitmapUtils.releaseViewBackgrounds(v);
			v.removeAllViews();
		}
		retainedIds.clear();
		viewCache.clear();
	}

	/**
	 * Returns the map's live values view, so later changes to the cache show through it.
	 */
	public static Collection<View> getAllViews() {
		return viewCache.values();
	}

}
