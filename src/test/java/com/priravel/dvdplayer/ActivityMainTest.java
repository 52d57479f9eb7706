package com.priravel.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.host.UsbDvdDrive;
import com.priravel.util.Env;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	@Test
	public void launchMovesOnToTheHomeScreen() {
		ActivityMain start = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(ActivityMainMixed.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());

		ActivityMainMixed home = Robolectric.buildActivity(ActivityMainMixed.class, next).setup().get();
		ListView list = home.findViewById(R.id.list_view);
		assertEquals("Version 1.1.83", ((ListViewItem) list.getItemAtPosition(1)).getDetail());
	}

	/** No Wi-Fi network, so the Wi-Fi search finds nothing; the USB drive is asked for, searched and opened. */
	@Test
	public void homeOpensTheUsbDriveWhenWifiFindsNoneAndRemembersIt() throws Exception {
		UsbDvdDrive.attach("target/disc.iso");
		ActivityController<ActivityMainMixed> home = Robolectric.buildActivity(ActivityMainMixed.class).setup();
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			UsbDvdDrive.allow();
			next = shadowOf(home.get()).getNextStartedActivity();
		}
		home.pause().stop().destroy();
		UsbDvdDrive.detach();

		assertEquals(ActivityPrepareUSB.class.getName(), next.getComponent().getClassName());
		assertEquals("USB", Env.getScanOrder(RuntimeEnvironment.getApplication()));
	}
}
