/*
 * Drives the launch and home screens under Robolectric and checks where each screen hands off. The
 * launch screen passes to the home screen after its delay. The home screen opens the Wi-Fi or USB
 * prepare screen, depending on which search finds a drive, and also opens help and about, and
 * exits on the second back press. The searches run on their own threads, so the tests alternate
 * short real sleeps with advancing the paused main looper's clock, polling for a started activity
 * or for shown dialogs. The scan order kept by Env is shared app state: a successful search
 * rewrites it to the transport that found the drive.
 */
package com.priravel.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.host.UsbDvdDrive;
import com.priravel.util.Env;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	@Test
	public void launchMovesOnToTheHomeScreen() {
		ActivityMain start = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Advancing the main looper by 2500 ms fires the launch screen's delayed hand-off; without
		// it no start is recorded and next is null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

		// getNextStartedActivity removes the recorded intent, so each start can be read only once.
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(ActivityMainMixed.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());

		// The home screen is built from the very intent the launch screen sent, so it gets the
		// same extras.
		ActivityMainMixed home = Robolectric.buildActivity(ActivityMainMixed.class, next).setup().get();
		ListView list = home.findViewById(R.id.list_view);
		// Row 1 of the home list carries the app version as its detail text.
		assertEquals("Version 1.1.83", ((ListViewItem) list.getItemAtPosition(1)).getDetail());
	}

	/** No Wi-Fi network, so the Wi-Fi search finds nothing; the USB drive is asked for, searched and opened. */
	@Test
	public void homeOpensTheUsbDriveWhenWifiFindsNoneAndRemembersIt() throws Exception {
		// A permission request an earlier search left pending for a drive since unplugged: the user answers it once
		// the app has asked for this drive (its name in the request), or after 25 rounds.
		String device = "jp.co.calvero.scsisample.USB_DEVICE";
		// Each round the loop reads this intent's saved extra and compares it with the attached
		// drive's name.
		PendingIntent request = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0,
				new Intent("jp.co.calvero.scsisample.USB_PERMISSION").putExtra(device, "/dev/bus/usb/001/099"), PendingIntent.FLAG_MUTABLE);
		// The drive is attached before the home screen is built, so the home screen's USB search
		// sees it; the returned UsbDevice supplies the name that is compared.
		UsbDevice drive = UsbDvdDrive.attach("target/disc.iso");
		ActivityController<ActivityMainMixed> home = Robolectric.buildActivity(ActivityMainMixed.class).setup();
		Intent next = null;
		// At most 100 rounds of 100 ms of looper time plus a 20 ms real sleep, stopping at the
		// first started activity.
		for (int i = 0; i < 100 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			// Example: while the extra still reads /dev/bus/usb/001/099 rather than the drive's
			// name, allow is held back until round 26 (i > 25), so the test still goes on if the
			// request never names the drive.
			if (i > 25 || drive.getDeviceName().equals(shadowOf(request).getSavedIntent().getStringExtra(device)))
				UsbDvdDrive.allow();
			next = shadowOf(home.get()).getNextStartedActivity();
		}
		// The screen is torn down and the drive detached before the assertions run, so a failed
		// assertion leaves no drive attached for later tests.
		home.pause().stop().destroy();
		UsbDvdDrive.detach();

		assertEquals(ActivityPrepareUSB.class.getName(), next.getComponent().getClassName());
		// The search that opened the drive is remembered: the scan order is now "USB".
		assertEquals("USB", Env.getScanOrder(RuntimeEnvironment.getApplication()));
	}

	/** The phone on the drive's Wi-Fi network; the home screen as the launch screen opens it. */
	private static ActivityMainMixed home() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// Giving the connection info an address is what makes the home screen's Wi-Fi search run
		// on a network.
		shadowOf(info).setInetAddress(InetAddress.getByName("10.10.10.150"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		return Robolectric.buildActivity(ActivityMainMixed.class, new Intent(app, ActivityMainMixed.class)).setup().get();
	}

	/** Runs the main looper, the clock 100 ms on each round, until done holds (the scans run on their own threads). */
	private static void run(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds, or 100 s of looper time; the 20 ms real sleep lets the scan threads
		// post their results before the looper runs them.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void homeFindsTheWifiDriveAndTriesWifiFirstFromThen() throws Exception {
		// Seeding "USB" first proves the later "WIFI" comes from the Wi-Fi search and was not
		// already stored.
		Env.setScanOrder(RuntimeEnvironment.getApplication(), "USB");
		ActivityMainMixed home = home();
		Intent[] next = {null};
		// The lambda removes the next started intent only while next[0] is still null, because
		// reading it consumes it; the one-element array lets the lambda keep it.
		run(() -> next[0] != null || (next[0] = shadowOf(home).getNextStartedActivity()) != null);

		assertEquals(ActivityPrepare.class.getName(), next[0].getComponent().getClassName());
		assertEquals("WIFI", Env.getScanOrder(home));
	}

	@Test
	public void homeWithNoWifiDriveTriesUsbOnceAndStops() throws Exception {
		String broadcast = System.getProperty("wifiodd.broadcast");
		System.setProperty("wifiodd.broadcast", "127.0.0.1");
		try {
			ActivityMainMixed home = home();
			// the Wi-Fi search, then the USB search; none left open
			run(() -> ShadowDialog.getShownDialogs().size() == 2 && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
			// Twenty more rounds (2 s of looper time) make sure nothing follows: no third search
			// dialog and no started screen.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			assertEquals(2, ShadowDialog.getShownDialogs().size());
			assertNull(shadowOf(home).getNextStartedActivity());
		} finally {
			System.setProperty("wifiodd.broadcast", broadcast);
		}
	}

	@Test
	public void homeOpensThePrepareScreensHelpAndAboutAndBackTwiceLeaves() throws Exception {
		ActivityMainMixed home = Robolectric.buildActivity(ActivityMainMixed.class).setup().get();
		// Each click's start is removed straight after the click, so the next assertion reads the
		// intent of the next click.
		home.findViewById(R.id.wifi).performClick();
		assertEquals(ActivityPrepare.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.usb).performClick();
		assertEquals(ActivityPrepareUSB.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		ListView list = home.findViewById(R.id.list_view);
		shadowOf(list).performItemClick(0);
		// Idling runs the work the item click posted, so the help start is recorded before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		String help = "html/" + home.getString(R.string.odd_type_helpfile);
		// Opening and closing the asset fails the test if the page named by odd_type_helpfile is
		// missing under html/.
		home.getAssets().open(help).close();
		// page builds the web view screen from the removed intent; help arrives as a file URL,
		// while about (below) arrives as loaded data.
		assertEquals("file:///android_asset/" + help, shadowOf(page(shadowOf(home).getNextStartedActivity())).getLastLoadedUrl());
		shadowOf(list).performItemClick(1);
		String about = shadowOf(page(shadowOf(home).getNextStartedActivity())).getLastLoadData().data;
		assertTrue(about, about.contains("About DVD Player"));

		// The first back press leaves the screen open; only the second one finishes it.
		home.onBackPressed();
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void screensGiveBackTheAudioFocusTheyTookWhenClosed() {
		ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
		// Each screen goes through its full lifecycle. assertSame requires that the listener it
		// abandoned is the very object that requested the focus, so abandoning any other listener
		// fails.
		for (Class<? extends Activity> screen : Arrays.asList(ActivityMainMixed.class, ActivityPrepareWifi.class)) {
			Robolectric.buildActivity(screen).setup().pause().stop().destroy();
			assertNotNull(audio.getLastAbandonedAudioFocusListener());
			assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
		}
	}

	private static WebView page(Intent intent) {
		// Builds ActivityWebView from the given intent and returns its custWebView, whose last
		// load the callers inspect.
		return Robolectric.buildActivity(ActivityWebView.class, intent).setup().get().findViewById(R.id.custWebView);
	}
}
