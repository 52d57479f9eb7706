/*
 * Tests the USB prepare screen with a drive simulated by UsbDvdDrive, holding either the DVD-Video
 * image or a plain one that stubs/make-disc builds once for the class. open() records each
 * controller so that close() can tear the still-live screens down newest first and detach the
 * drive if plug attached it; one test calls close() itself to model leaving the screen. run()
 * advances the looper 100 ms a round and calls UsbDvdDrive.allow() each time, so permission
 * requests get granted. started() reads the starts recorded on the application, so it sees an
 * intent whichever activity started it.
 */
package com.priravel.dvdplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.host.UsbDvdDrive;
import com.priravel.util.Env;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.JUSBSDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The USB drive screen opened as the home screen opens it, the user having seen the battery notice
 * before (but in the first test), with the USB DVD drive stand-in plugged in or not.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityPrepareUSBTest {
	/**
	 * PLAIN is written by makePlainDisc before any test runs.
	 */
	private static final String DISC = "target/disc.iso", PLAIN = "target/plain/disc.iso";
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Controllers in the order they were opened; close() walks them backwards.
	 */
	private final List<ActivityController<?>> mOpen = new ArrayList<ActivityController<?>>();
	/**
	 * True only while plug's drive is attached, so close() detaches it at most once.
	 */
	private boolean mPlugged;

	@BeforeClass
	public static void makePlainDisc() throws Exception {
		// inheritIO shows the script's output, and a nonzero exit fails the whole class.
		assertEquals(0, new ProcessBuilder("stubs/make-disc", "--plain", "target/plain").inheritIO().start().waitFor());
	}

	@Before
	public void noticeSeen() {
		// A value of 1 marks the notice as seen, so the screen goes straight to its search; the
		// first test sets it back to 0.
		Env.setRegInt(mApp, "BatteryNotice", 1);
	}

	@After
	public void close() {
		// close() can run twice in one test and the list is never cleared, so the isDestroyed
		// check skips controllers that the first call already destroyed.
		for (int i = mOpen.size() - 1; i >= 0; i--)
			if (!mOpen.get(i).get().isDestroyed())
				mOpen.get(i).pause().stop().destroy();
		if (mPlugged)
			UsbDvdDrive.detach();
		mPlugged = false;
	}

	private void plug(String image) {
		UsbDvdDrive.attach(image);
		mPlugged = true;
	}

	private <T extends android.app.Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		mOpen.add(c);
		return c;
	}

	private ActivityController<ActivityPrepareUSB> open() {
		return open(ActivityPrepareUSB.class, new Intent(mApp, ActivityPrepareUSB.class));
	}

	/** The player from intent, its surface shown. */
	private JUSBSDLActivity play(Intent intent) {
		// Fails at once if the intent is not for the USB player.
		assertEquals(JUSBSDLActivity.class.getName(), intent.getComponent().getClassName());
		JUSBSDLActivity player = open(JUSBSDLActivity.class, intent).get();
		SurfaceView surface = player.findViewById(R.id.videoSurface);
		// No real surface exists, so the callbacks are told of a 640 by 360 surface by hand, which
		// starts playback.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceChanged(surface.getHolder(), 4, 640, 360);
		return player;
	}

	/** Runs the main looper, 100 ms of the clock a step, the user allowing the drive when asked, until done holds. */
	private static void run(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds, or 30 s of looper time; allow is called every round, so a request
		// made at any point is answered within one round.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			UsbDvdDrive.allow();
		}
		assertTrue(done.getAsBoolean());
	}

	private Intent started() throws InterruptedException {
		Intent[] next = {null};
		// Same removal pattern as the other tests, but on the application's recorded starts.
		run(() -> next[0] != null || (next[0] = shadowOf(mApp).getNextStartedActivity()) != null);
		return next[0];
	}

	private void toast(int id) throws InterruptedException {
		run(() -> mApp.getString(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<String> rows(ActivityPrepareUSB screen) {
		ListView list = screen.findViewById(R.id.usb_list_view);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(((ListViewItem) list.getItemAtPosition(i)).getName());
		return rows;
	}

	/**
	 * performItemClick with a null view, the row given as both position and id, reaches the list's
	 * click listener without a laid-out row.
	 */
	private static void tap(ActivityPrepareUSB screen, int row) {
		((ListView) screen.findViewById(R.id.usb_list_view)).performItemClick(null, row, row);
	}

	@Test
	public void batteryNoticeShowsOnceAndTheDiscPlays() throws Exception {
		Env.setRegInt(mApp, "BatteryNotice", 0);
		plug(DISC);
		open();
		run(() -> ShadowDialog.getLatestDialog() != null);
		Dialog notice = ShadowDialog.getLatestDialog();
		// The box is ticked before OK, and the later visit shows the notice does not come back.
		notice.findViewById(R.id.chkbox).performClick();
		notice.findViewById(R.id.btn_OK).performClick();

		JUSBSDLActivity player = play(started());
		// The drive's disc plays: it reaches 00:00:02 and reports a length of 00:01:30.
		run(() -> text(player, R.id.elapseTime).equals("00:00:02"));
		assertEquals("00:01:30", text(player, R.id.durationTime));

		close();	// the next visit: no notice, the search starts at once
		open();
		shadowOf(getMainLooper()).idle();
		// No notice comes up; the latest dialog is the search's ProgressDialog, shown as soon as
		// the looper idles.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void discThatIsNotDvdVideoAndNoDiscEachSaySo() throws Exception {
		plug(PLAIN);
		ActivityPrepareUSB screen = open().get();
		toast(R.string.insertDVDToast2);

		// With the disc removed, tapping the drive row again gives the no-disc toast.
		UsbDvdDrive.setDisc(null);
		tap(screen, 0);
		toast(R.string.insertDVDToast);
	}

	@Test
	public void secondPlayOfTheDiscResumesWhereTheFirstStopped() throws Exception {
		plug(DISC);
		ActivityController<ActivityPrepareUSB> screen = open();
		Intent first = started();
		screen.pause().stop();
		JUSBSDLActivity player = play(first);
		run(() -> text(player, R.id.elapseTime).equals("00:00:05"));
		// The player is the last controller opened, so removing and destroying it models going
		// back; the screen then restarts.
		mOpen.remove(mOpen.size() - 1).pause().stop().destroy();
		screen.restart().resume();

		tap(screen.get(), 0);
		// ProgressDialog is itself an AlertDialog, so it is excluded, or the search's progress
		// dialog would pass for the resume question.
		run(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(mApp.getString(R.string.continueFromLastPosMsg), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent second = started();
		screen.pause().stop();
		JUSBSDLActivity again = play(second);
		run(() -> !text(again, R.id.elapseTime).equals("00:00:00"));
		// The string comparison works because both are zero-padded HH:MM:SS, for example
		// "00:00:07" sorts after "00:00:05".
		assertTrue(text(again, R.id.elapseTime).compareTo("00:00:05") >= 0);
	}

	@Test
	public void noDriveSaysPlugItInHelpsAndRescanFindsOnePluggedInMeanwhile() throws Exception {
		ActivityController<ActivityPrepareUSB> screen = open();
		toast(R.string.plzPlugODD);
		assertEquals(mApp.getString(R.string.usbPageDescription), text(screen.get(), R.id.scan_usb_detail));

		// With no drive, row 0 opens the USB help.
		tap(screen.get(), 0);
		Intent help = started();
		screen.pause().stop();
		WebView page = open(ActivityWebViewUsb.class, help).get().findViewById(R.id.custWebView);
		assertEquals("file:///android_asset/html/usb.html", shadowOf(page).getLastLoadedUrl());

		// The drive is plugged while help is in front, so the screen learns of it only through the
		// rescan.
		plug(DISC);
		mOpen.remove(mOpen.size() - 1).pause().stop().destroy();
		screen.restart().resume();
		screen.get().findViewById(R.id.rescan_usb).performClick();
		assertEquals(JUSBSDLActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void unpluggingTheListedDriveTakesItOffTheList() throws Exception {
		plug(DISC);
		ActivityController<ActivityPrepareUSB> screen = open();
		started();	// the disc plays; back from the player, the screen listens for the drive going
		screen.pause().stop();
		screen.restart().resume();
		assertEquals(List.of("USB DVD Drive"), rows(screen.get()));

		// mPlugged is cleared so that close() does not detach a second time.
		UsbDvdDrive.detach();
		mPlugged = false;
		// With the drive gone only the FAQ row is left.
		run(() -> rows(screen.get()).equals(List.of(mApp.getString(R.string.wifiListItemFAQ))));
	}

	@Test
	public void aboutShowsTheProductNameAndVersion() throws Exception {
		ActivityPrepareUSB screen = open().get();
		toast(R.string.plzPlugODD);
		screen.findViewById(R.id.aboutBtnR).performClick();
		TextView about = ShadowDialog.getLatestDialog().findViewById(R.id.aboutTxtView);
		// The text begins with the product name and version; more text follows.
		assertTrue(about.getText().toString().startsWith("DVD Player 1.1.83"));
	}
}
