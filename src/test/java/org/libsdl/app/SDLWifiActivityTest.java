/*
 * Tests SDLWifiActivity against the drive at wifiodd.address. play() starts the activity with that
 * address in PATH and an optional bookmark path, reports a 640x360 surface through Robolectric's
 * fake holder and waits for the loading dialog to close. The tests then click the player's
 * controls or change the call state or the displays. run() polls the main looper until the
 * elapsed-time label, a dialog or the finishing flag shows the expected state. After each test the
 * activity is destroyed if still alive, and RemoteCss is released until its count is no longer
 * positive, so every test opens a fresh drive session.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.css.RemoteCss;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/** The Wi-Fi player started as ActivityPrepare starts it: PATH is the drive's address; it plays over WebDAV. */
@RunWith(RobolectricTestRunner.class)
public class SDLWifiActivityTest {
	private ActivityController<SDLWifiActivity> mPlayer;

	/** Starts the player on the drive's disc, its surface appears, and waits for the disc to open. */
	private SDLWifiActivity play(String bookmark) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SDLWifiActivity.class)
				.putExtra("PATH", System.getProperty("wifiodd.address")).putExtra("Bookmark", bookmark);
		// setup() takes the activity through create, start and resume and makes it visible.
		mPlayer = Robolectric.buildActivity(SDLWifiActivity.class, intent).setup();
		SDLWifiActivity player = mPlayer.get();
		SurfaceView surface = player.findViewById(R.id.videoSurface);
		// Robolectric makes no real surface, so each callback on the fake holder is called
		// directly; the format and size are passed as given.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceChanged(surface.getHolder(), 4, 640, 360);
		loaded();
		return player;
	}

	/** Waits for the loading dialog (the disc opening, a seek) to be shown and gone. */
	private static void loaded() throws InterruptedException {
		run(0, () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
	}

	private static void run(long ms, BooleanSupplier done) throws InterruptedException {
		// First the looper clock jumps by ms; with 0 it only runs what is already due. Then up to
		// 500 polls, 20 ms of real time apart (about 10 s in all), run due main-thread tasks
		// before the final assertion. So run(ms, () -> true) just lets ms of looper time pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String text(SDLWifiActivity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private static int icon(SDLWifiActivity player, int id) {
		// getCreatedFromResId gives the R.drawable id that the ImageView's drawable was made from,
		// so icons compare by resource id.
		return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@After
	public void stop() {
		// backStopsPlaybackAndWritesTheBookmark destroys the activity itself, so a second destroy
		// is skipped.
		if (!mPlayer.get().isDestroyed())
			mPlayer.pause().stop().destroy();
		// The player keeps its drive session (and so the disc lock) open for the app's life.
		while (RemoteCss.releaseInstance() > 0) {
		}
	}

	@Test
	public void playsTheDriveDiscPausesAndResumes() throws Exception {
		SDLWifiActivity player = play(null);
		run(2000, () -> text(player, R.id.elapseTime).equals("00:00:02"));
		assertEquals("00:01:30", text(player, R.id.durationTime));

		player.findViewById(R.id.playBtn).performClick();
		// Three seconds while paused: the label must still read 00:00:02, and the button must show
		// the play icon.
		run(3000, () -> true);
		assertEquals(R.drawable.ic_play, icon(player, R.id.playBtn));
		assertEquals("00:00:02", text(player, R.id.elapseTime));
		player.findViewById(R.id.playBtn).performClick();
		run(1000, () -> text(player, R.id.elapseTime).equals("00:00:03"));
		assertEquals(R.drawable.ic_pause, icon(player, R.id.playBtn));
	}

	/** The SKU jumps 60 s forward and 10 s back; forward stops at the end, which ends playback. */
	@Test
	public void jumpsMoveByTheSkusSeconds() throws Exception {
		SDLWifiActivity player = play(null);
		player.findViewById(R.id.fwdJumpBtn).performClick();
		loaded();
		run(500, () -> text(player, R.id.elapseTime).equals("00:01:00"));
		player.findViewById(R.id.bwdJumpBtn).performClick();
		loaded();
		run(500, () -> text(player, R.id.elapseTime).equals("00:00:51"));
		// From about 0:51, another 60 s would pass the 1:30 end, so this jump ends playback and
		// the activity finishes.
		player.findViewById(R.id.fwdJumpBtn).performClick();
		run(500, player::isFinishing);
	}

	@Test
	public void cardboardChoicesTurnTheViewOnAndOff() throws Exception {
		SDLWifiActivity player = play(null);
		player.findViewById(R.id.cardboardBtn).performClick();
		dialog().findViewById(R.id.cardboardRdoBtn5_0Inch).performClick();
		assertEquals(R.drawable.ic_cardboard_enable0, icon(player, R.id.cardboardBtn));

		player.findViewById(R.id.cardboardBtn).performClick();
		// Reopening the dialog shows the chosen size still checked; correcting distortion then
		// moves the icon from enable0 to enable1.
		assertTrue(((RadioButton) dialog().findViewById(R.id.cardboardRdoBtn5_0Inch)).isChecked());
		dialog().findViewById(R.id.cardboardRdoBtnCorrectDistortion).performClick();
		assertEquals(R.drawable.ic_cardboard_enable1, icon(player, R.id.cardboardBtn));

		player.findViewById(R.id.cardboardBtn).performClick();
		dialog().findViewById(R.id.cardboardRdoBtnDisable).performClick();
		assertEquals(R.drawable.ic_cardboard_disable, icon(player, R.id.cardboardBtn));
	}

	/** The engine waits for the region: the player is of region 1 and the disc allows region 2 only. */
	@Test
	public void regionChangeIsAskedAndConfirmed() throws Exception {
		play(null);
		// waitRegionChange blocks until the dialogs are answered, so it runs on another thread
		// while this one clicks. 0x02 has only bit 1 set, which is region 2.
		CompletableFuture<Integer> region = CompletableFuture.supplyAsync(() -> SDLActivity.waitRegionChange(1, 0x02, 5));
		// The region buttons take the region number as their view id.
		run(0, () -> dialog().findViewById(2) != null);
		assertTrue(dialog().findViewById(2).isEnabled());
		assertEquals("Region 1 (current)", ((RadioButton) dialog().findViewById(1)).getText().toString());
		dialog().findViewById(2).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Once the region buttons are gone, the latest dialog is a second one; its OK lets
		// waitRegionChange return the chosen 2.
		run(0, () -> dialog().findViewById(2) == null);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(0, region::isDone);
		assertEquals(2, (int) region.get());
	}

	@Test
	public void externalDisplayStopsPlayback() throws Exception {
		SDLWifiActivity player = play(null);
		run(1000, () -> text(player, R.id.elapseTime).equals("00:00:01"));
		ShadowDisplayManager.changeDisplay(ShadowDisplayManager.addDisplay("w1920dp-h1080dp"), "w1280dp-h720dp");
		run(0, () -> String.valueOf(shadowOf(dialog()).getMessage()).equals(player.getString(R.string.stopOnExtDisp)));
		// Two more seconds of looper time must leave the label at 00:00:01 while the dialog waits.
		run(2000, () -> true);
		assertEquals("00:00:01", text(player, R.id.elapseTime));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(0, player::isFinishing);
	}

	/** After the screen was stopped and started again, a call still pauses playback until it ends. */
	@Test
	public void phoneCallAfterARestartPausesPlaybackUntilItEnds() throws Exception {
		SDLWifiActivity player = play(null);
		mPlayer.pause().stop().restart().resume();
		run(1000, () -> text(player, R.id.elapseTime).equals("00:00:01"));
		TelephonyManager phone = player.getSystemService(TelephonyManager.class);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Had playback gone on during the call, the label would be near 00:00:04 by now and could
		// never read 00:00:02 below.
		run(3000, () -> true);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		run(1000, () -> text(player, R.id.elapseTime).equals("00:00:02"));
	}

	@Test
	public void backStopsPlaybackAndWritesTheBookmark() throws Exception {
		// The bookmark is a file named drive in the app's files dir, passed in the Bookmark extra.
		File bookmark = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drive");
		SDLWifiActivity player = play(bookmark.getPath());
		run(3000, () -> text(player, R.id.elapseTime).equals("00:00:03"));
		player.onBackPressed();
		assertTrue(player.isFinishing());
		mPlayer.pause().stop().destroy();
		assertTrue(bookmark.exists());
		assertEquals(0, SDLActivity.egpGetPlaybackMode());
	}
}
