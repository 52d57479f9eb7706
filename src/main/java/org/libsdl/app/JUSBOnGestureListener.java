/*
 * Adds nothing to its parent: the USB player gets its own type with the same tap handling.
 */
package org.libsdl.app;

import android.widget.TableLayout;

/**
 * The USB player's touches, as JOnGestureListener takes them.
 */
public class JUSBOnGestureListener extends JOnGestureListener {
	public JUSBOnGestureListener(TableLayout controlPanel) {
		super(controlPanel);
	}
}
