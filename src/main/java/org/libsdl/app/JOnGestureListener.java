/*
 * Turns taps on the video into messages for the current player's handler.
 */
package org.libsdl.app;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TableLayout;

/**
 * Touches on the video: a single tap is posted to the player as 33269 with its x and y; the
 * player's processMsg decides between a menu button, the control panel and the remote pane.
 */
public class JOnGestureListener extends GestureDetector.SimpleOnGestureListener {
	protected TableLayout mControlPanel = null;

	public JOnGestureListener(TableLayout controlPanel) {
		mControlPanel = controlPanel;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Claiming the down event keeps the gesture detector reporting the rest of the touch,
		// including the tap.
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Returns false when there is no player. x and y are truncated to whole pixels.
		return SDLActivity.mMyThis != null && SDLActivity.mMyThis.sendCmd(33269, (int) e.getX(), (int) e.getY());
	}
}
