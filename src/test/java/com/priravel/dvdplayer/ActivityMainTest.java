package com.priravel.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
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

	@Test
	public void homeOpensThePrepareScreensHelpAndAboutAndBackTwiceLeaves() throws Exception {
		ActivityMainMixed home = Robolectric.buildActivity(ActivityMainMixed.class).setup().get();
		home.findViewById(R.id.wifi).performClick();
		assertEquals(ActivityPrepare.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.usb).performClick();
		assertEquals(ActivityPrepareUSB.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		ListView list = home.findViewById(R.id.list_view);
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		String help = "html/" + home.getString(R.string.odd_type_helpfile);
		home.getAssets().open(help).close();
		assertEquals("file:///android_asset/" + help, shadowOf(page(shadowOf(home).getNextStartedActivity())).getLastLoadedUrl());
		shadowOf(list).performItemClick(1);
		String about = shadowOf(page(shadowOf(home).getNextStartedActivity())).getLastLoadData().data;
		assertTrue(about, about.contains("About DVD Player"));

		home.onBackPressed();
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	private static WebView page(Intent intent) {
		return Robolectric.buildActivity(ActivityWebView.class, intent).setup().get().findViewById(R.id.custWebView);
	}
}
