/*
 * Each method forwards to the android.util.Log method of the same letter only when its flag, fixed
 * at construction, is true.
 */
package com.priravel.util;

import android.util.Log;

/**
 * Logger with one switch per level, in the order verbose, debug, info, warning, error. A level
 * that is switched off writes nothing.
 */
public class SmiLog {
	private final boolean mV, mD, mI, mW, mE;

	/**
	 * Arguments follow the order v, d, i, w, e; the flags are final and never change.
	 */
	public SmiLog(boolean v, boolean d, boolean i, boolean w, boolean e) {
		mV = v;
		mD = d;
		mI = i;
		mW = w;
		mE = e;
	}

	public void v(String tag, String msg) {
		if (mV) Log.v(tag, msg);
	}

	public void d(String tag, String msg) {
		if (mD) Log.d(tag, msg);
	}

	public void i(String tag, String msg) {
		if (mI) Log.i(tag, msg);
	}

	public void w(String tag, String msg) {
		if (mW) Log.w(tag, msg);
	}

	public void e(String tag, String msg) {
		if (mE) Log.e(tag, msg);
	}
}
