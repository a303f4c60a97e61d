/*
 * Static two-level map from screen id to view id to View, used to find a screen's views by id.
 * Every operation prints and swallows its exceptions.
 */
package com.obrolio.layout;

import android.view.View;

import java.util.HashMap;

public class ViewRegistry {

	private static HashMap<String, HashMap<String, View>> viewsByScreen = new HashMap<String, HashMap<String, View>>();
	public static String lastScreenId;

	public static void ensureScreen(String screenId) {
		try {

			if (!viewsByScreen.containsKey(screenId)) {
				viewsByScreen.put(screenId, new HashMap<String, View>());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void registerView(String screenId, String viewId, View view) {
		try {

			ensureScreen(screenId);
			viewsByScreen.get(screenId).put(viewId, view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the "@+id/" prefix when it is missing, so findView(s, "title") looks up "@+id/title".
	 * Views must therefore be registered under the prefixed form to be found. An unknown screen
	 * makes the lookup throw, and the method then returns null.
	 */
	public static View findView(String screenId, String viewId) {
		View v = null;
		try {

			if (!viewId.startsWith("@+id/")) {
				viewId = "@+id/" + viewId;
			}
			v = viewsByScreen.get(screenId).get(viewId);
			return v;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static HashMap<String, View> getScreenViews(String screenId) {
		try {

			return viewsByScreen.get(screenId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void clearScreen(String screenId) {
		try {

			// Empties the screen's map but keeps its key.
			viewsByScreen.get(screenId).clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearAll() {
		try {

			viewsByScreen.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
