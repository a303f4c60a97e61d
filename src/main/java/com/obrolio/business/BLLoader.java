/*
 * Fans out the pre- and post-action hooks to every listener stored in blClasses. Each hook calls
 * the no-op base first, then visits the map's values in HashMap order, which is unspecified, so
 * listeners must not rely on running in a particular order. The key strings play no part in
 * dispatch. An exception from one listener stops the loop, so later listeners miss that call.
 */
package com.obrolio.business;

import android.content.Context;
import android.view.View;

import com.obrolio.actions.Action2;
import com.obrolio.actions.model.WidgetDataNode;

import java.util.HashMap;
import java.util.Map;

public class BLLoader extends BLAdapter {
	private static String BUSINESS_LOGIC_JAR;
	private static String TAG = BLLoader.class.getName();
	private int orientation = 0;
	/**
	 * Package-private, so code in this package fills it; a second put under an existing key
	 * replaces the earlier listener.
	 */
	Map<String, BLListener> blClasses = new HashMap<String, BLListener>();

	public BLLoader(int orientation) { this.orientation = orientation; }

	@Override
	public <T> void onPostActionExecute(Context context, Action2 action, View view, WidgetDataNode node, T result) {
		super.onPostActionExecute(context, action, view, node, result);
		for(Map.Entry<String,BLListener> entry : blClasses.entrySet()) {
			entry.getValue().onPostActionExecute(context, action, view, node, result);
		}
	}
	
	@Override
	public void onPreActionExecute(Context context, Action2 action, View view, WidgetDataNode node) {
		super.onPreActionExecute(context, action, view, node);
		for(Map.Entry<String,BLListener> entry : blClasses.entrySet()) {
			entry.getValue().onPreActionExecute(context, action, view, node);
		}
	}

	public void loadBusinessLogic() { }

}
