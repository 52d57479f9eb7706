/*
 * A TextView that installs a shared LinkMovementMethod subclass in its constructor, so link spans
 * in its text respond to taps and every instance uses the same method object.
 */
package com.priravel.uiwidget;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text whose links open when tapped.
 */
public class SmiLinkTextView extends TextView {
	public SmiLinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMovementMethod(SmiLinkTextViewMovementMethod.getInstance());
	}

	public static class SmiLinkTextViewMovementMethod extends LinkMovementMethod {
		private static SmiLinkTextViewMovementMethod mInstance = null;

		/**
		 * The first call creates the instance and later calls return the same one; there is no
		 * locking.
		 */
		public static MovementMethod getInstance() {
			if (mInstance == null)
				mInstance = new SmiLinkTextViewMovementMethod();
			return mInstance;
		}
	}
}
