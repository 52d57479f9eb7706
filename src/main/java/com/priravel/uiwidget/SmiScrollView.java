/*
 * A plain ScrollView under its own type, with only a code constructor, so it is built from code
 * rather than inflated.
 */
package com.priravel.uiwidget;

import android.content.Context;
import android.widget.ScrollView;

public class SmiScrollView extends ScrollView {
	public SmiScrollView(Context context) {
		super(context);
	}
}
