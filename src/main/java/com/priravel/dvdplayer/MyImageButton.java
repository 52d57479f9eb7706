/*
 * A vertical, centred LinearLayout holding an ImageView above a TextView, filled from the layout's
 * src and text attributes. The setters change either child. setDisable only changes alpha, so the
 * view still takes clicks.
 */
package com.priravel.dvdplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An icon above a label, used as a button. The layout gives the icon as android:src and the label as
 * android:text; setDisable dims both to show a button that cannot be used.
 */
public class MyImageButton extends LinearLayout {

	private final ImageView mImage;
	private final TextView mText;

	public MyImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// Set on the layout itself so the whole group takes taps, not just a child.
		setClickable(true);

		mImage = new ImageView(context);
		mText = new TextView(context);
		mText.setGravity(Gravity.CENTER);
		addView(mImage);
		addView(mText);

		// Sorted by attribute id, as obtainStyledAttributes needs.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.src, android.R.attr.text });
		// Index 0 and 1 follow the order of the attribute array; a missing attribute gives null,
		// so the child stays empty.
		mImage.setImageDrawable(a.getDrawable(0));
		mText.setText(a.getText(1));
		a.recycle();
	}

	public void setText(String text) {
		mText.setText(text);
	}

	public void setImageResource(int resId) {
		mImage.setImageResource(resId);
	}

	public void setColor(int color) {
		mText.setTextColor(color);
	}

	public void setDisable(boolean disable) {
		setAlpha(disable ? 0.4f : 1.0f);
	}
}
