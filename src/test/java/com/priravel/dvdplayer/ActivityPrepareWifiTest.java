/*
 * Tests ActivityPrepareWifi, which searches the phone's Wi-Fi subnet and lists each drive as a map
 * under the key "device". Each test sets the WifiManager connection address, or leaves it unset,
 * to pick the subnet to search. It then polls the looper in 20 ms steps while the scan threads
 * work. After each test the RemoteCss holds left by playback are dropped. The tests cover pull to
 * refresh and tap to play, the two no-drive toasts, and the about dialog.
 */
package com.priravel.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.css.RemoteCss;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLWifiActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The alternative Wi-Fi screen, started on its own, against the Wi-Fi drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPrepareWifiTest {

	@After
	public void release() {
		// Repeats until releaseInstance no longer returns a positive count, so every hold is
		// dropped.
		while (RemoteCss.releaseInstance() > 0) {
		}
	}

	private static void run(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds, each with 20 ms of looper time and 20 ms of real sleep, so about 20
		// s in all.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.getAsBoolean());
	}

	private static ActivityPrepareWifi open() {
		return Robolectric.buildActivity(ActivityPrepareWifi.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityPrepareWifi.class)).setup().get();
	}

	@Test
	public void pullToRefreshFindsTheDriveAndATapPlaysIt() throws Exception {
		// The phone on the drive's network, at this machine's address on it.
		joinWifi("10.233.233.1");
		ActivityPrepareWifi screen = open();
		SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
		ListView list = screen.findViewById(R.id.listView1);
		// The first automatic scan has to finish before the pull, so the refresh below starts a
		// new scan.
		run(() -> !swipe.isRefreshing() && device(list).equals("WiFi-DVD"));

		// A pull ends in the layout's call to the screen's refresh listener, once its spinner animation is drawn to
		// the end; Robolectric draws no frames, so the call is made here.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		// While it scans, the list's first row reads "Scanning ..."; it reads the drive again once
		// the scan is done.
		run(() -> device(list).equals("Scanning ..."));
		run(() -> device(list).equals("WiFi-DVD"));

		shadowOf(list).performItemClick(0);
		Intent[] next = {null};
		run(() -> next[0] != null || (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
		assertEquals(SDLWifiActivity.class.getName(), next[0].getComponent().getClassName());
		// The player is told the drive's address in PATH.
		assertEquals(System.getProperty("wifiodd.address"), next[0].getStringExtra("PATH"));
	}

	private static void joinWifi(String address) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(address));
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	@Test
	public void aScanThatFindsNoDriveSaysWhetherThePhoneIsOnWifi() throws Exception {
		// No Wi-Fi address: there is no subnet to scan.
		ActivityPrepareWifi screen = open();
		// The toast count separates the two scans: the first screen adds one toast.
		run(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(screen.getString(R.string.wifiIsNotAvailableToast), ShadowToast.getTextOfLatestToast());

		// On Wi-Fi at this machine's loopback address: nothing in 127.0.0.0/24 listens on the drive's port.
		joinWifi("127.0.0.1");
		open();
		// Toasts add up over the whole test, so the second screen's toast makes the count 2.
		run(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(screen.getString(R.string.noServerFoundToast), ShadowToast.getTextOfLatestToast());
	}

	private static String device(ListView list) {
		// An empty adapter gives "", so polling does not fail before the first row appears.
		return list.getAdapter().getCount() == 0 ? "" : (String) ((Map<?, ?>) list.getAdapter().getItem(0)).get("device");
	}

	@Test
	public void aboutShowsTheProductNameAndVersion() throws Exception {
		ActivityPrepareWifi screen = open();
		// Row 0 of the second list opens the about dialog; idling runs the click's posted work.
		shadowOf((ListView) screen.findViewById(R.id.listView2)).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.aboutTitle), shadowOf(about).getTitle().toString());
		String text = ((TextView) about.findViewById(R.id.aboutTxtView)).getText().toString();
		// The exact text is the product and version line, a newline, then the onlineManual string.
		assertEquals("DVD Player 1.1.83\n" + screen.getString(R.string.onlineManual), text);
	}
}
