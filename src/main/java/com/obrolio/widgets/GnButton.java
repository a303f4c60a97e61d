/*
 * A button that takes part in the widget lifecycle and language-change hooks; only
 * onLanguageChange does any work, and every other hook is empty, returns null or returns false.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.obrolio.actions.ActionResolver;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.resources.ResourceManager;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.Map;

/**
 * A button whose android:text is a string resource that is loaded again when the language
 * changes.
 */
public class GnButton extends AppCompatButton implements GnLanguageChange, GnWidgetLifeCycle {

	public GnButton(Context context) {
		super(context);
	}

	public GnButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onLanguageChange() {
		// The android:text entry of the widget's tag holds the key that is looked up again for the
		// current language; without that entry the shown text stays as it is.
		String text = StringUtils2.getMapValue("android:text", getTag());
		if (text != null) {
			setText(ResourceManager.getInstance().getStringForDefaultApp(text));
		}
		// Requests a redraw in both branches, also when the tag has no text key.
		postInvalidate();
	}

	@Override
	public boolean invokeObrolioMethod(String widgetId, View parentView, String name, String value, XmlLayoutInflater xml) {
		// Always false: the button takes no method by name.
		return false;
	}

	@Override
	public void setupWidget() {
	}

	@Override
	public void backLoad() {
	}

	@Override
	public Map storageConfiguration() {
		// No storage or layout configuration is given; callers get null from both.
		return null;
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public void setGlobalEventHandlerReference(ActionResolver gleHandler) {
	}

	@Override
	public void onSetTagComplete(Object parentView) {
	}

	@Override
	public void onAllMethodsInvoked(View parentView) {
	}

	@Override
	public void removeWidget() {
	}
}
