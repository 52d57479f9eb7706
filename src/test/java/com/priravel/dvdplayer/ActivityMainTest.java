package com.priravel.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.priravel.dvdmireru.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
