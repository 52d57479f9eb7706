/*
 * A ProgressDialog under its own type, adding no behaviour of its own.
 */
package com.priravel.uiwidget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning wait with a message.
 */
public class SmiProgressDlg extends ProgressDialog {
	public SmiProgressDlg(Context context) {
		super(context);
	}
}
