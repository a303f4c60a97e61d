/*
 * Empty implementation of BLListener, so subclasses override only the action hooks they need, and
 * calling super does nothing.
 */
package com.obrolio.business;

import android.content.Context;
import android.view.View;

import com.obrolio.actions.Action2;
import com.obrolio.actions.model.WidgetDataNode;

public class BLAdapter implements BLListener {
	public BLAdapter() { }

	@Override
	public void onPreActionExecute(Context context, Action2 action, View view, WidgetDataNode node) { }

	@Override
	public <T> void onPostActionExecute(Context context, Action2 action, View view, WidgetDataNode node, T result) { }
}
