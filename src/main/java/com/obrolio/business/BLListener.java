/*
 * Callbacks around an action's execution: one before it runs, one after it with a result of any
 * type.
 */
package com.obrolio.business;

import android.content.Context;
import android.view.View;

import com.obrolio.actions.Action2;
import com.obrolio.actions.model.WidgetDataNode;

public interface BLListener {
	public void onPreActionExecute(Context context, Action2 action, View view, WidgetDataNode node);
	public <T> void onPostActionExecute(Context context, Action2 action, View view, WidgetDataNode node, T result);
}
