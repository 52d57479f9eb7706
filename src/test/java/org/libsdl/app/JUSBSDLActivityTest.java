package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.JDVDMediaUSB;
import com.priravel.dvdplayer.JIDVDMedia;
import com.priravel.dvdplayer.host.UsbDvdDrive;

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
	private static final String DISC = "target/sample/disc.iso";
	private final JIDVDMedia mMedia = new JDVDMediaUSB(RuntimeEnvironment.getApplication(), null);
	private ActivityController<JUSBSDLActivity> mPlayer;

	@BeforeClass
	public static void makeDisc() throws Exception {
		assertEquals(0, new ProcessBuilder("stubs/make-disc", "target/sample").inheritIO().start().waitFor());
	}

	/** The drive holding image is searched, then the player starts on its volume and its surface appears. */
	private JUSBSDLActivity play(String image, String bookmark) {
		int[] status = {0};
		android.hardware.usb.UsbDevice device = UsbDvdDrive.attach(image);
		mMedia.Set(JIDVDMedia.Property.SET_MEDIA_SEARCH, status, device);
		byte[] path = mMedia.Get(JIDVDMedia.Property.GET_MEDIA_URL, status, "usb://" + device.getDeviceName());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JUSBSDLActivity.class)
				.putExtra("PATH", new String(path)).putExtra("Bookmark", bookmark);
		mPlayer = Robolectric.buildActivity(JUSBSDLActivity.class, intent).setup();
		SurfaceView surface = mPlayer.get().findViewById(R.id.videoSurface);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceChanged(surface.getHolder(), 4, 640, 360);
		return mPlayer.get();
	}

	/** Runs the main looper, the clock advanced by ms, until done holds (the engine runs on its own threads). */
	private static void run(long ms, BooleanSupplier done) throws InterruptedException {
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

	@After
	public void stop() {
		mPlayer.pause().stop().destroy();
		mMedia.Set(JIDVDMedia.Property.SET_CLEAN_RESOURCE, new int[1]);
		UsbDvdDrive.detach();
	}

	@Test
	public void playsTheDiscAndPauses() throws Exception {
		JUSBSDLActivity player = play(DISC, null);
		run(0, () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		run(2000, () -> text(player, R.id.elapseTime).equals("00:00:02"));
		assertEquals("00:01:30", text(player, R.id.durationTime));

		player.findViewById(R.id.playBtn).performClick();
		run(3000, () -> true);
		assertEquals(R.drawable.ic_play, shadowOf(((ImageView) player.findViewById(R.id.playBtn)).getDrawable()).getCreatedFromResId());
		assertEquals("00:00:02", text(player, R.id.elapseTime));

		player.findViewById(R.id.adoBtn).performClick();
		List<String> streams = new ArrayList<String>();
		radioTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), streams);
		assertEquals(List.of("English", "Japanese"), streams);
	}

	private static void radioTexts(View v, List<String> out) {
		if (v instanceof RadioButton)
			out.add(((RadioButton) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			radioTexts(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void stopKeepsThePositionAndTheNextStartResumesThere() throws Exception {
		File bookmark = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sample");
		JUSBSDLActivity player = play(DISC, bookmark.getPath());
		run(7000, () -> text(player, R.id.elapseTime).equals("00:00:07"));
		mPlayer.pause().stop().destroy();
		assertTrue(bookmark.exists());

		JUSBSDLActivity again = play(DISC, bookmark.getPath());
		run(0, () -> !bookmark.exists());
		run(1000, () -> text(again, R.id.elapseTime).equals("00:00:08"));
	}

	@Test
	public void driveWithoutDiscAsksForOne() throws Exception {
		play(null, null);
		run(0, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.insertDVDMsg),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}
}
