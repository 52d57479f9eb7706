/*
 * Checks that pressing No on the firmware screen finishes it, sends LOCAL_ACTION_NO exactly once
 * through the local broadcast manager, and leaves the stored update result at its default.
 */
package com.priravel.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.priravel.dvdmireru.R;
import com.priravel.util.Env;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityFirmwareTest {

	@Test
	public void noLeavesWithoutUpdating() {
		ActivityFirmware firmware = Robolectric.buildActivity(ActivityFirmware.class).setup().get();
		// Uses a one-slot array because the anonymous receiver can only capture an effectively
		// final local.
		int[] declined = {0};
		LocalBroadcastManager.getInstance(firmware).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				declined[0]++;
			}
		}, new IntentFilter(ActivityFirmware.LOCAL_ACTION_NO));

		firmware.findViewById(R.id.btn_No).performClick();
		// Runs the main looper's queued tasks, where LocalBroadcastManager delivers its
		// broadcasts, before the count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(firmware.isFinishing());
		assertEquals(1, declined[0]);
		assertEquals("", Env.getRegString(firmware, "Firmware_update_result", ""));
	}
}
