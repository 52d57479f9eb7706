/*
 * Plays DVD images in JUSBSDLActivity under Robolectric. play attaches a UsbDvdDrive, searches it
 * with JDVDMediaUSB, and gets the volume path. It then starts the activity with the PATH and
 * Bookmark extras and reports a 640x360 surface size. The engine runs on its own threads, so every
 * check polls with run, which advances the main looper clock and then retries the condition. Each
 * teardown destroys the activity, cleans the media and detaches the drive, so the next attach
 * starts fresh.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.JDVDMediaUSB;
import com.priravel.dvdplayer.JIDVDMedia;
import com.priravel.dvdplayer.host.UsbDvdDrive;
import com.priravel.uiwidget.SmiScrollAlertDlg;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The USB player started as ActivityPrepareUSB starts it: PATH is the volume GET_MEDIA_URL gives for
 * the drive, Bookmark a file named by the disc's id. The engine stand-in plays the disc.
 */
@RunWith(RobolectricTestRunner.class)
public class JUSBSDLActivityTest {
	/**
	 * Built once by makeDisc; tests needing other settings build their own images with disc().
	 */
	private static final String DISC = "target/sample/disc.iso";
	private final JIDVDMedia mMedia = new JDVDMediaUSB(RuntimeEnvironment.getApplication(), null);
	/**
	 * Set by play; the teardown and the tests that restart or stop the player drive its lifecycle
	 * through it.
	 */
	private ActivityController<JUSBSDLActivity> mPlayer;

	@BeforeClass
	public static void makeDisc() throws Exception {
		disc("sample");
	}

	/** Makes the sample disc in target/dir with make-disc's settings (NAME=value); gives its image. */
	private static String disc(String dir, String... settings) throws Exception {
		ProcessBuilder make = new ProcessBuilder("stubs/make-disc", "target/" + dir).inheritIO();
		for (String setting : settings)
			make.environment().put(setting.split("=")[0], setting.split("=")[1]);
		assertEquals(0, make.start().waitFor());
		return "target/" + dir + "/disc.iso";
	}

	/** The drive holding image is searched, then the player starts on its volume and its surface appears. */
	private JUSBSDLActivity play(String image, String bookmark) {
		int[] status = {0};
		android.hardware.usb.UsbDevice device = UsbDvdDrive.attach(image);
		mMedia.Set(JIDVDMedia.Property.SET_MEDIA_SEARCH, status, device);
		byte[] path = mMedia.Get(JIDVDMedia.Property.GET_MEDIA_URL, status, "usb://" + device.getDeviceName());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JUSBSDLActivity.class)
				.putExtra("PATH", new String(path)).putExtra("Bookmark", bookmark);
		// setup takes the activity through create, start and resume before any surface size is
		// reported.
		mPlayer = Robolectric.buildActivity(JUSBSDLActivity.class, intent).setup();
		SurfaceView surface = mPlayer.get().findViewById(R.id.videoSurface);
		// Every callback registered on the fake holder is told of a 640x360 surface, the size the
		// tap coordinates below are scaled to.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceChanged(surface.getHolder(), 4, 640, 360);
		return mPlayer.get();
	}

	/** Runs the main looper, the clock advanced by ms, until done holds (the engine runs on its own threads). */
	private static void run(long ms, BooleanSupplier done) throws InterruptedException {
		// idleFor first runs posted work due within ms of clock time. The loop then polls in real
		// time, up to 250 times 20 ms apart (about five seconds).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String text(JUSBSDLActivity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/** Waits for the loading dialog (the disc opening, a seek) to be shown and gone. */
	private static void loaded() throws InterruptedException {
		// A latest dialog that exists but is not showing means the loading dialog was shown and
		// then dismissed.
		run(0, () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
	}

	/** A finger's tap at (x, y) on view (the screen: the window's decor view), 300 ms after the last. */
	private static void tap(View view, float x, float y) {
		// The clock moves 300 ms before each tap. The tap is a down and an up 50 ms later at the
		// same point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static int icon(JUSBSDLActivity player, int id) {
		// Gives the resource id the drawable was created from, ic_play or ic_pause for the play
		// button.
		return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@After
	public void stop() {
		// The activity is destroyed first, then the media cleaned, then the drive detached.
		mPlayer.pause().stop().destroy();
		mMedia.Set(JIDVDMedia.Property.SET_CLEAN_RESOURCE, new int[1]);
		UsbDvdDrive.detach();
	}

	@Test
	public void playsTheDiscAndPausesTapsShowThePanel() throws Exception {
		JUSBSDLActivity player = play(DISC, null);
		View panel = player.findViewById(R.id.controlPanel), screen = player.getWindow().getDecorView();
		loaded();
		// After 2000 ms of looper clock, the elapsed time reads 00:00:02 on a disc whose duration
		// reads 00:01:30.
		run(2000, () -> text(player, R.id.elapseTime).equals("00:00:02"));
		assertEquals("00:01:30", text(player, R.id.durationTime));
		// The first tap hides the visible panel, and the second shows it again.
		tap(screen, 100, 60);
		run(0, () -> panel.getVisibility() == View.INVISIBLE);
		tap(screen, 100, 60);
		run(0, () -> panel.getVisibility() == View.VISIBLE);

		// Paused, 3 s pass with the elapsed time held at 00:00:02 and the play icon shown;
		// resumed, playback reaches 00:00:09.
		player.findViewById(R.id.playBtn).performClick();
		run(3000, () -> true);
		assertEquals(R.drawable.ic_play, icon(player, R.id.playBtn));
		assertEquals("00:00:02", text(player, R.id.elapseTime));
		player.findViewById(R.id.playBtn).performClick();
		run(7000, () -> text(player, R.id.elapseTime).equals("00:00:09"));
		assertEquals(R.drawable.ic_pause, icon(player, R.id.playBtn));
		// 9 s of 90 s is a tenth, shown as progress 100, so the bar counts in thousandths of the
		// duration.
		assertEquals(100, ((SeekBar) player.findViewById(R.id.progressbar)).getProgress());
	}

	@Test
	public void chapterJumpAndSeekBarMoveThePosition() throws Exception {
		JUSBSDLActivity player = play(DISC, null);
		loaded();
		run(1000, () -> text(player, R.id.elapseTime).equals("00:00:01"));
		// Next goes to the chapter at 00:00:30, and previous returns to 00:00:00.
		player.findViewById(R.id.nextBtn).performClick();
		run(500, () -> text(player, R.id.elapseTime).equals("00:00:30"));
		player.findViewById(R.id.prevBtn).performClick();
		run(500, () -> text(player, R.id.elapseTime).equals("00:00:00"));
		// The jump buttons seek, so each waits for the loading dialog; the backward jump lands ten
		// seconds before the forward one.
		player.findViewById(R.id.fwdJumpBtn).performClick();
		loaded();
		run(500, () -> text(player, R.id.elapseTime).equals("00:01:01"));
		player.findViewById(R.id.bwdJumpBtn).performClick();
		loaded();
		run(500, () -> text(player, R.id.elapseTime).equals("00:00:51"));

		SeekBar bar = player.findViewById(R.id.progressbar);
		// Tapping a quarter of the way along the track, inside the padding, seeks to a quarter of
		// 90 s (22.5 s), read as 00:00:23 after loading, and playback continues.
		tap(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 4f, 1);
		loaded();
		run(500, () -> text(player, R.id.elapseTime).equals("00:00:23"));
		assertEquals(R.drawable.ic_pause, icon(player, R.id.playBtn));
	}

	/** The menu's buttons are chapters 1, 2 and 3 at x 80-220, 290-430, 500-640, y 380-440 of 720x480. */
	@Test
	public void menuButtonsAreChosenWithTheRemoteAndByTaps() throws Exception {
		JUSBSDLActivity player = play(DISC, null);
		View screen = player.getWindow().getDecorView(), menu = player.findViewById(R.id.menuBtn);
		loaded();
		run(1000, () -> text(player, R.id.elapseTime).equals("00:00:01"));
		// The first tap hides the panel and the second shows it with the menu button.
		tap(screen, 100, 60);
		tap(screen, 100, 60);
		run(0, () -> menu.getVisibility() == View.VISIBLE);
		// The menu button hides the panel; the next tap shows the remote pad.
		menu.performClick();
		run(100, () -> player.findViewById(R.id.controlPanel).getVisibility() == View.INVISIBLE);
		tap(screen, 100, 60);
		run(0, () -> player.findViewById(R.id.rmctrlPane).getVisibility() == View.VISIBLE);
		// Right then OK on the remote takes the second menu button, chapter 2, at 00:00:30.
		tap(player.findViewById(R.id.rmctrlBtnRight), 10, 10);
		tap(player.findViewById(R.id.rmctrlBtnOK), 10, 10);
		run(500, () -> text(player, R.id.elapseTime).equals("00:00:30"));

		tap(screen, 100, 60);
		run(0, () -> menu.getVisibility() == View.VISIBLE);
		menu.performClick();
		run(100, () -> player.findViewById(R.id.controlPanel).getVisibility() == View.INVISIBLE);
		// Point 570,410 lies in chapter 3's button in 720x480 menu coordinates. Scaled with
		// integer division to the 640x360 surface, it becomes 506,307, and playback jumps to
		// 00:01:00.
		tap(screen, 570 * 640 / 720, 410 * 360 / 480);
		run(500, () -> text(player, R.id.elapseTime).equals("00:01:00"));
	}

	/** The disc forbids the angle change (UOPS, bit 22). */
	@Test
	public void streamDialogsListTheDiscsStreamsAndSwitch() throws Exception {
		// 0x400000 is 1 << 22.
		JUSBSDLActivity player = play(disc("uops", "UOPS=0x400000"), null);
		loaded();
		run(1000, () -> text(player, R.id.elapseTime).equals("00:00:01"));
		// Each call returns the list as the dialog opened. The next opening shows the new choice
		// checked, so the switch took effect.
		assertEquals(List.of("*English", "Japanese"), choose(player, R.id.adoBtn, "Japanese"));
		assertEquals(List.of("*Off", "English", "French"), choose(player, R.id.spicBtn, "French"));
		assertEquals(List.of("English", "*Japanese"), choose(player, R.id.adoBtn, null));
		assertEquals(List.of("Off", "English", "*French"), choose(player, R.id.spicBtn, "Off"));
		assertEquals(List.of("*Off", "English", "French"), choose(player, R.id.spicBtn, null));

		assertEquals(List.of("*Angle 1", "Angle 2"), choose(player, R.id.angleBtn, "Angle 2"));
		// The angle dialog still lists both angles, but choosing one shows the not-allowed sign.
		run(0, () -> player.findViewById(R.id.notAllowedSign).getVisibility() == View.VISIBLE);
	}

	/**
	 * Opens the dialog of the button id and taps choice in it (null: closes it).
	 *
	 * @return the dialog's choices, the checked one marked with *
	 */
	private static List<String> choose(JUSBSDLActivity player, int id, String choice) {
		player.findViewById(id).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choices are read before any click, so the asterisk shows the state the dialog opened
		// with.
		List<String> texts = choose(dialog, choice);
		dialog.dismiss();
		return texts;
	}

	private static List<String> choose(AlertDialog dialog, String choice) {
		List<RadioButton> buttons = new ArrayList<RadioButton>();
		// Radio buttons are collected depth-first from the dialog's view tree, in layout order.
		radioButtons(dialog.getWindow().getDecorView(), buttons);
		List<String> texts = new ArrayList<String>();
		for (RadioButton button : buttons)
			texts.add((button.isChecked() ? "*" : "") + button.getText());
		// A choice that matches no button clicks nothing, which is how a null choice only reads
		// the list.
		for (RadioButton button : buttons)
			if (button.getText().toString().equals(choice))
				button.performClick();
		return texts;
	}

	private static void radioButtons(View v, List<RadioButton> out) {
		if (v instanceof RadioButton)
			out.add((RadioButton) v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			radioButtons(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void stopKeepsThePositionAndTheNextStartResumesThere() throws Exception {
		// The bookmark is a file named sample in the app's files directory.
		File bookmark = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sample");
		JUSBSDLActivity player = play(DISC, bookmark.getPath());
		loaded();
		run(7000, () -> text(player, R.id.elapseTime).equals("00:00:07"));
		// Destroying the player at 7 s leaves the bookmark file behind.
		mPlayer.pause().stop().destroy();
		assertTrue(bookmark.exists());

		JUSBSDLActivity again = play(DISC, bookmark.getPath());
		// The next start removes the bookmark and resumes from 7 s, so one second later the
		// elapsed time reads 00:00:08.
		run(0, () -> !bookmark.exists());
		run(1000, () -> text(again, R.id.elapseTime).equals("00:00:08"));
	}

	/** REGION_MASK 0xFD: a disc of region 2 only; the player is of region 1. */
	@Test
	public void otherRegionsDiscPlaysOnlyOnceTheRegionIsChanged() throws Exception {
		String image = disc("region2", "REGION_MASK=0xFD");
		JUSBSDLActivity player = play(image, null);
		// The first start shows the region dialog. Declining it leads to the mismatch message, and
		// OK there finishes the player.
		run(0, () -> ShadowDialog.getLatestDialog() instanceof SmiScrollAlertDlg);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run(0, () -> message().equals(player.getString(R.string.regionMismatchMsg1) + player.getString(R.string.cannotChangeRegionMsg2)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(0, player::isFinishing);
		mPlayer.pause().stop().destroy();

		// On the second start, the region dialog's positive button is disabled at first. After
		// Region 2 is chosen and confirmed, a further dialog's OK lets the disc play.
		JUSBSDLActivity again = play(image, null);
		run(0, () -> ShadowDialog.getLatestDialog() instanceof SmiScrollAlertDlg);
		AlertDialog change = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(change.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// The first entry is the player's own region, checked and marked current.
		assertEquals("*Region 1 (current)", choose(change, "Region 2").get(0));
		change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(0, () -> ShadowDialog.getLatestDialog() != change);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until no shown dialog is still showing before checking playback.
		run(0, () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		run(1000, () -> text(again, R.id.elapseTime).equals("00:00:01"));
	}

	private static String message() {
		// Gives an empty string when the latest dialog is not an AlertDialog, so callers can
		// compare without a failing cast.
		return ShadowDialog.getLatestDialog() instanceof AlertDialog
				? String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()) : "";
	}

	/** Battery at 50 %, 20 % and 10 %; then the screen goes off while the player is stopped, and back on. */
	@Test
	public void lowBatteryIsToldOnceAndScreenOffPauses() throws Exception {
		JUSBSDLActivity player = play(DISC, null);
		loaded();
		Dialog loading = ShadowDialog.getLatestDialog();
		for (int level : new int[] {50, 20, 10}) {
			// Level over scale gives the charge, from 50/100 down to 10/100.
			player.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
			run(0, () -> true);
			// At 50 % the loading dialog stays latest. At 20 % the battery dialog is the second
			// one shown, and at 10 % that same dialog is still latest, so the warning is given
			// once.
			assertEquals(level == 50 ? loading : ShadowDialog.getShownDialogs().get(1), ShadowDialog.getLatestDialog());
		}
		assertEquals(player.getString(R.string.batteryPoor), message());

		run(1000, () -> text(player, R.id.elapseTime).equals("00:00:01"));
		// With the activity stopped, screen off holds the position at 00:00:01 for 3 s; restart
		// and resume then play on.
		mPlayer.pause().stop();
		player.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		run(3000, () -> true);
		assertEquals("00:00:01", text(player, R.id.elapseTime));
		mPlayer.restart().resume();
		run(1000, () -> text(player, R.id.elapseTime).equals("00:00:02"));
	}

	/** A call taken while the disc plays pauses it; the hang-up plays on. */
	@Test
	public void phoneCallPausesPlaybackUntilItEnds() throws Exception {
		JUSBSDLActivity player = play(DISC, null);
		loaded();
		run(1000, () -> text(player, R.id.elapseTime).equals("00:00:01"));
		TelephonyManager phone = player.getSystemService(TelephonyManager.class);
		// Off-hook pauses for 3 s, and idle resumes, reaching 00:00:02 one second later.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		run(3000, () -> true);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		run(1000, () -> text(player, R.id.elapseTime).equals("00:00:02"));
	}

	@Test
	public void driveWithoutDiscAsksForOne() throws Exception {
		// A null image gives a drive without a disc; the first alert that is not a progress dialog
		// asks to insert a DVD.
		play(null, null);
		run(0, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.insertDVDMsg),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}
}
