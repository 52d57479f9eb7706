/*
 * An AlertDialog fixed to the platform's device-default alert theme; its message and buttons are
 * set through the usual AlertDialog calls.
 */
package com.priravel.uiwidget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A message with buttons, on the dark dialog theme the players' white texts are made for.
 */
public class SmiAlertDlg extends AlertDialog {
	public SmiAlertDlg(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
	}
}
