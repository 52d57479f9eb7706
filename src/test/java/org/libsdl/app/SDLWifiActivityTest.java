package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.css.RemoteCss;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Wi-Fi player started as ActivityPrepare starts it: PATH is the drive's address; it plays over WebDAV. */
@RunWith(RobolectricTestRunner.class)
public class SDLWifiActivityTest {
	private ActivityController<SDLWifiActivity> mPlayer;

	private static void run(long ms, BooleanSupplier done) throws InterruptedException {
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

	@After
	public void stop() {
		mPlayer.pause().stop().destroy();
		// The player keeps its drive session (and so the disc lock) open for the app's life.
		while (RemoteCss.releaseInstance() > 0) {
		}
	}

	@Test
	public void playsTheDriveDiscAndPauses() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SDLWifiActivity.class)
				.putExtra("PATH", System.getProperty("wifiodd.address"));
		mPlayer = Robolectric.buildActivity(SDLWifiActivity.class, intent).setup();
		SDLWifiActivity player = mPlayer.get();
		SurfaceView surface = player.findViewById(R.id.videoSurface);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceChanged(surface.getHolder(), 4, 640, 360);

		run(0, () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		run(2000, () -> text(player, R.id.elapseTime).equals("00:00:02"));
		assertEquals("00:01:30", text(player, R.id.durationTime));

		player.findViewById(R.id.playBtn).performClick();
		run(3000, () -> true);
		assertEquals(R.drawable.ic_play, shadowOf(((ImageView) player.findViewById(R.id.playBtn)).getDrawable()).getCreatedFromResId());
		assertEquals("00:00:02", text(player, R.id.elapseTime));
	}
}
