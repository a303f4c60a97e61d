/*
 * ScrollView subclass with only the Context constructor and no AttributeSet one, so it is built in
 * code.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.widget.ScrollView;

/**
 * The scroll container of configuration-set layouts; the inflater lays out its children like a
 * FrameLayout's and treats it as a parent of the XML elements inside it.
 */
public class GnScrollView extends ScrollView {

	public GnScrollView(Context context) {
		super(context);
	}
}
