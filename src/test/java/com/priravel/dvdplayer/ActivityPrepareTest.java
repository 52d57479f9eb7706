/*
 * Runs the Wi-Fi prepare screen end to end against a drive process reached over the network. Its
 * address comes from the wifiodd.address property, and drive() restarts it with options through
 * stubs/wifi-drive. Before each test the phone joins a Wi-Fi network through the shadow
 * WifiManager. After each test the RemoteCss holds are drained, so a disc lock taken during
 * playback does not reach the next test. The app works on its own threads, so the helpers poll
 * through run() for a started intent, a dialog showing a given message or a toast. play() sizes
 * the video surface by hand so that playback starts.
 */
package com.priravel.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.css.CssApi;
import com.priravel.dvdplayer.css.RemoteCss;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLWifiActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Wi-Fi prepare screen, opened as the home screen opens it, against the Wi-Fi drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPrepareTest {
	/**
	 * The address the found drive must have; the player intent's PATH extra is compared against
	 * it.
	 */
	private static final String DRIVE = System.getProperty("wifiodd.address");
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** The phone is on the drive's Wi-Fi network. */
	@Before
	public void joinWifi() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("10.10.10.150"));
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** The app keeps its drive session (and so the disc lock) open once playback starts. */
	@After
	public void release() {
		// Each call returns a count, and the loop repeats until that count is no longer positive,
		// so every hold left by playback is dropped.
		while (RemoteCss.releaseInstance() > 0) {
		}
	}

	/** Runs the main looper, the clock advanced by step ms each round, until done holds (the app works on its own threads). */
	private static void run(long step, BooleanSupplier done) throws InterruptedException {
		// At most 1500 rounds. Every caller here passes step 0, so the clock stands still and only
		// work that is already due runs, while the 20 ms real sleeps (up to 30 s in all) let the
		// app's threads move on.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		}
		assertTrue(done.getAsBoolean());
	}

	private static Intent next(Activity from) throws InterruptedException {
		Intent[] next = {null};
		// The lambda removes the started intent only until one is found, because reading it
		// consumes it.
		run(0, () -> next[0] != null || (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	private ActivityController<ActivityPrepare> open() {
		return Robolectric.buildActivity(ActivityPrepare.class, new Intent(mApp, ActivityPrepare.class)).setup();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog(int message) throws InterruptedException {
		String text = RuntimeEnvironment.getApplication().getString(message);
		// The wait needs the latest alert dialog to be showing with exactly this message, so an
		// earlier dialog with other text does not end it.
		run(0, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void toast(int message) throws InterruptedException {
		String text = RuntimeEnvironment.getApplication().getString(message);
		run(0, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The checked exception is wrapped so that sleep can be called inside a
			// BooleanSupplier lambda, which cannot throw it.
			throw new RuntimeException(e);
		}
	}

	/** The drive stand-in restarted with these options (none: as the build brings it up). */
	private static void drive(String... options) throws Exception {
		// The command is stubs/wifi-drive up target/disc followed by the options; with none given
		// it restores the normal drive.
		List<String> command = new ArrayList<>(Arrays.asList("stubs/wifi-drive", "up", "target/disc"));
		command.addAll(Arrays.asList(options));
		// waitFor blocks until the script exits, and any nonzero exit fails the test; the script's
		// output is discarded.
		assertEquals(0, new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
	}

	/** The player started from the prepare screen's intent, its video surface there, once its loading dialog is gone. */
	private static ActivityController<SDLWifiActivity> play(Intent intent) throws InterruptedException {
		// The latest dialog is remembered so that the wait below needs a newer one, the player's
		// loading dialog, to appear and then close.
		Dialog before = ShadowDialog.getLatestDialog();
		ActivityController<SDLWifiActivity> player = Robolectric.buildActivity(SDLWifiActivity.class, intent).setup();
		SurfaceView surface = player.get().findViewById(R.id.videoSurface);
		// Robolectric creates no real surface, so each holder callback is told by hand of a 640 by
		// 360 surface in format 4, which lets the player begin.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceChanged(surface.getHolder(), 4, 640, 360);
		run(0, () -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
		return player;
	}

	@Test
	public void findsTheDriveAndPlaysItsDisc() throws Exception {
		ActivityPrepare prepare = open().get();
		Intent player = next(prepare);

		assertEquals(SDLWifiActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(DRIVE, player.getStringExtra("PATH"));
		assertEquals(prepare.getString(R.string.found_drive_description), text(prepare, R.id.wifi_found_message));
		ListView list = prepare.findViewById(R.id.wifi_list_view);
		assertEquals("WiFi-DVD", ((ListViewItem) list.getItemAtPosition(0)).getName());
	}

	@Test
	public void anAppOfAnotherVersionThanTheDriveIsRefused() throws Exception {
		// With the package's versionName changed to 1.2.0 the app no longer matches the drive, so
		// the screen shows the mismatch toast and starts nothing.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = "1.2.0";
		ActivityPrepare prepare = open().get();
		toast(R.string.versionMismatchToast);
		assertNull(shadowOf(prepare).getNextStartedActivity());
	}

	@Test
	public void noDiscOtherDiscAndADriveInUseEachSayWhyAndDoNotPlay() throws Exception {
		File disc = new File("target/disc"), away = new File("target/disc.away");
		ActivityPrepare prepare;
		// With the disc directory moved away the drive has no disc; finally moves it back even if
		// the toast never comes, so later steps and tests find it.
		assertTrue(disc.renameTo(away));
		try {
			prepare = open().get();
			toast(R.string.insertDVDToast);
		} finally {
			assertTrue(away.renameTo(disc));
		}
		ListView list = prepare.findViewById(R.id.wifi_list_view);

		File videoTs = new File(disc, "VIDEO_TS"), aside = new File(disc, "DATA");
		// With VIDEO_TS renamed to DATA the disc holds no DVD-Video, and tapping the drive row
		// gives insertDVDToast2.
		assertTrue(videoTs.renameTo(aside));
		try {
			shadowOf(list).performItemClick(0);
			toast(R.string.insertDVDToast2);
		} finally {
			assertTrue(aside.renameTo(videoTs));
		}

		// A second client, bound to its own local address, takes the disc lock first, so the app's
		// tap is refused as occupied; try-with-resources closes the socket afterwards.
		try (Socket other = new Socket()) {
			other.bind(new InetSocketAddress(InetAddress.getByName("10.233.233.3"), 0));
			other.connect(new InetSocketAddress(DRIVE, 9527));
			OutputStream out = other.getOutputStream();
			// The request is 12 bytes: the four bytes from the string, then CAOP_REQ_LOCK_DISC and
			// 0 as little-endian ints.
			out.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put("@PU5".getBytes())
					.putInt(CssApi.CAOP_REQ_LOCK_DISC).putInt(0).array());
			// Reading the full 12-byte reply makes sure the drive has handled the lock before the
			// app's tap.
			new DataInputStream(other.getInputStream()).readFully(new byte[12]);
			shadowOf(list).performItemClick(0);
			toast(R.string.serverOccuppiedToast);
		}
		// None of the three refusals started the player.
		assertNull(shadowOf(prepare).getNextStartedActivity());
	}

	@Test
	public void aStoppedDiscResumesOnYesAndStartsOverOnNo() throws Exception {
		Intent first = next(open().get());
		// The Bookmark extra names a file (checked below), and both later opens pass the same
		// name.
		String bookmark = first.getStringExtra("Bookmark");
		ActivityController<SDLWifiActivity> player = play(first);
		// Three seconds of looper time bring playback to 00:00:03, and the wait then confirms the
		// label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		run(0, () -> text(player.get(), R.id.elapseTime).equals("00:00:03"));
		// Closing the player and releasing the session frees the disc, so the next open can lock
		// it again.
		player.pause().stop().destroy();
		release();

		ActivityPrepare again = open().get();
		dialog(R.string.continueFromLastPosMsg).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent resume = next(again);
		assertEquals(bookmark, resume.getStringExtra("Bookmark"));
		ActivityController<SDLWifiActivity> resumed = play(resume);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The wait ends once the label leaves 00:00:00; the assertion then needs exactly 00:00:03,
		// the position where the first play stopped.
		run(0, () -> !text(resumed.get(), R.id.elapseTime).equals("00:00:00"));
		assertEquals("00:00:03", text(resumed.get(), R.id.elapseTime));
		resumed.pause().stop().destroy();
		release();

		ActivityPrepare third = open().get();
		// No starts the disc over: the same bookmark name is passed, but its file has been
		// deleted.
		dialog(R.string.continueFromLastPosMsg).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(bookmark, next(third).getStringExtra("Bookmark"));
		assertFalse(new File(bookmark).exists());
	}

	@Test
	public void noDriveShowsTheNotFoundScreenItsHelpAndRescan() throws Exception {
		String broadcast = System.getProperty("wifiodd.broadcast");
		System.setProperty("wifiodd.broadcast", "127.0.0.1");
		ActivityPrepare prepare;
		AlertDialog notFound;
		try {
			prepare = open().get();
			notFound = dialog(R.string.noServerFoundMsg);
		} finally {
			// The broadcast is restored before rescan is pressed, so the rescan below can find the
			// drive.
			System.setProperty("wifiodd.broadcast", broadcast);
		}
		// The neutral button of the not-found dialog opens the Wi-Fi help screen.
		notFound.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(ActivityWebViewWifi.class.getName(), next(prepare).getComponent().getClassName());

		ListView list = prepare.findViewById(R.id.wifi_list_view);
		// With no drive found, the list's only entry point is the FAQ row at position 0.
		assertEquals(prepare.getString(R.string.wifiListItemFAQ), ((ListViewItem) list.getItemAtPosition(0)).getName());
		shadowOf(list).performItemClick(0);
		assertEquals(ActivityWebViewWifi.class.getName(), next(prepare).getComponent().getClassName());

		prepare.findViewById(R.id.rescan).performClick();
		// Rescan now finds the drive, starts the player and switches the message to found.
		assertEquals(SDLWifiActivity.class.getName(), next(prepare).getComponent().getClassName());
		assertEquals(prepare.getString(R.string.found_drive_description), text(prepare, R.id.wifi_found_message));
	}

	@Test
	public void olderDriveFirmwareIsOfferedAndUpdated() throws Exception {
		// The drive is restarted with the firmware option set to IO_6.0.16; finally runs drive()
		// with no options, so later tests get the normal drive.
		drive("--fw", "IO_6.0.16");
		try {
			// The search finds no drive, the firmware check an old one: the not-found screen's FAQ entry opens the help.
			String broadcast = System.getProperty("wifiodd.broadcast");
			System.setProperty("wifiodd.broadcast", "127.0.0.1");
			ActivityPrepare lost;
			try {
				lost = open().get();
				dialog(R.string.noServerFoundMsg);
			} finally {
				System.setProperty("wifiodd.broadcast", broadcast);
			}
			shadowOf((ListView) lost.findViewById(R.id.wifi_list_view)).performItemClick(0);
			assertEquals(ActivityWebViewWifi.class.getName(), next(lost).getComponent().getClassName());

			ActivityController<ActivityPrepare> controller = open();
			ActivityPrepare prepare = controller.get();
			// Waiting for the first start lets the search finish before the message is read; the
			// message now offers the firmware update.
			next(prepare);
			assertEquals(prepare.getString(R.string.wifiUpdateFirmware), text(prepare, R.id.wifi_found_message));

			// No: the screen stays as it was.
			prepare.findViewById(R.id.rescan).performClick();
			// The prepare screen is paused and stopped while the firmware screen is in front, then
			// restarted when it closes.
			controller.pause().stop();
			// next(prepare) removes the firmware screen's intent, which the rescan button started
			// now that an update is offered.
			ActivityController<ActivityFirmware> firmware = Robolectric.buildActivity(ActivityFirmware.class, next(prepare)).setup();
			firmware.get().findViewById(R.id.btn_No).performClick();
			// No only finishes the firmware screen, so the message read afterwards is unchanged.
			run(0, () -> firmware.get().isFinishing());
			firmware.pause().stop().destroy();
			controller.restart().resume();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(prepare.getString(R.string.wifiUpdateFirmware), text(prepare, R.id.wifi_found_message));

			// OK: the bundled firmware goes to the drive; Yes to the confirmation, OK to the result.
			prepare.findViewById(R.id.rescan).performClick();
			controller.pause().stop();
			ActivityController<ActivityFirmware> update = Robolectric.buildActivity(ActivityFirmware.class, next(prepare)).setup();
			update.get().findViewById(R.id.btn_OK).performClick();
			// The one-element array lets the lambda record the largest progress shown by any
			// ProgressDialog while it is showing.
			int[] progress = {0};
			run(0, () -> {
				for (Dialog d : ShadowDialog.getShownDialogs())
					if (d instanceof ProgressDialog && d.isShowing())
						progress[0] = Math.max(progress[0], ((ProgressDialog) d).getProgress());
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// An alert whose positive button is visible is either the confirmation or the
				// result, so clicking it answers Yes and then OK.
				if (d != null && d.isShowing() && d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
					sleep(200);
					d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				}
				return update.get().isFinishing();
			});
			// A progress above 0 shows the transfer really reported progress.
			assertTrue(progress[0] > 0);
			update.pause().stop().destroy();
			controller.restart().resume();
			shadowOf(Looper.getMainLooper()).idle();
			// Refreshed: the drive restarts with its new firmware, to be searched again.
			assertEquals(prepare.getString(R.string.noServerFoundMsg), text(prepare, R.id.wifi_found_message));
		} finally {
			drive();
		}
	}
}
