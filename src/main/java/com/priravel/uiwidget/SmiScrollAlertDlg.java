/*
 * Builds its body on first use: __body creates a vertical LinearLayout inside a SmiScrollView and
 * makes that the dialog view, and each add call appends one child to it. The stored size is used
 * only by show.
 */
package com.priravel.uiwidget;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * A dialog whose body scrolls: texts and radio groups are added to it in order, or the caller
 * sets a view of its own. With a width and height the window takes that size when it shows.
 */
public class SmiScrollAlertDlg extends AlertDialog {
	private LinearLayout mBody = null;
	private int mWidth = 0;
	private int mHeight = 0;

	public SmiScrollAlertDlg(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
	}

	public SmiScrollAlertDlg(Context context, int width, int height) {
		this(context);
		mWidth = width;
		mHeight = height;
	}

	private LinearLayout __body() {
		if (mBody == null) {
			mBody = new LinearLayout(getContext());
			mBody.setOrientation(LinearLayout.VERTICAL);
			SmiScrollView scrollView = new SmiScrollView(getContext());
			scrollView.addView(mBody);
			// setView runs only on the first add; later adds reuse the same body.
			setView(scrollView);
		}
		return mBody;
	}

	public TextView addTextView() {
		TextView textView = new TextView(getContext());
		__body().addView(textView);
		return textView;
	}

	public RadioGroup addScrollableRadioGroup() {
		RadioGroup radioGroup = new RadioGroup(getContext());
		__body().addView(radioGroup);
		return radioGroup;
	}

	@Override
	public void show() {
		super.show();
		// Applied after super.show, once the window exists. If either size is 0 or less, the
		// theme's size stays.
		if (mWidth > 0 && mHeight > 0)
			getWindow().setLayout(mWidth, mHeight);
	}
}
