/*
 * Runs the app's drive clients, IodCdDvdControl, RemoteCss and WifiOddFwupTask, against a drive
 * service at the address in the wifiodd.address system property. Discovery and the model query go
 * through IodCdDvdControl. Echo and disc-lock requests go through RemoteCss on port 9527, while a
 * raw second socket from another local address takes the lock first. The firmware update runs as
 * an AsyncTask whose dialogs the test confirms while pumping the main looper.
 */
package com.priravel.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.priravel.dvdplayer.css.CssApi;
import com.priravel.dvdplayer.css.RemoteCss;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import jp.wellavio.IodCdDvdControl.IodCdDvdControl;
import jp.wellavio.wifioddfwuplib.WifiOddFwupTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** The app's drive clients against the Wi-Fi drive stand-in that the build brings up. */
@RunWith(RobolectricTestRunner.class)
public class WifiDriveTest {
	/**
	 * Read once when the class loads, so the property must be set before then; discovery's result
	 * is compared with it.
	 */
	private static final String DRIVE = System.getProperty("wifiodd.address");

	@Test
	public void discoveryFindsTheDriveAndItsModel() {
		IodCdDvdControl ctrl = new IodCdDvdControl(RuntimeEnvironment.getApplication());
		HashMap<String, String> found = new HashMap<String, String>();
		// GetDeviceList waits with a limit of 3000 and fills found with the drive's address, keyed
		// by its hardware address; it returns 1 for the one drive.
		assertEquals(1, ctrl.GetDeviceList(3000, found));
		assertEquals(DRIVE, found.get("02:00:0A:E9:E9:02"));

		String[] model = new String[1];
		// 0 means the model query succeeded; the model comes back in the one-element array.
		assertEquals(0, ctrl.GetDVDDriveModel(DRIVE, model));
		assertEquals("CD-6W", model[0]);
	}

	@Test
	public void echoNamesTheDriveAndTheDiscLockIsHeldPerClient() throws Exception {
		int[] status = {0, 0};
		byte[] echo = "00:11:22:33:44:55#LonelyMountain".getBytes();
		// The reply to the echo request is the drive's name as bytes.
		assertEquals("WiFi-DVD", new String(RemoteCss.execCmd(DRIVE, status, CssApi.CAOP_REQ_ECHO, echo, echo.length)));

		try (Socket other = new Socket()) {
			// Binding to its own local address makes this socket a separate client on the drive's
			// side.
			other.bind(new InetSocketAddress(InetAddress.getByName("10.233.233.3"), 0));
			other.connect(new InetSocketAddress(DRIVE, 9527));
			OutputStream out = other.getOutputStream();
			// A bare 12-byte header: the @PU5 magic, the request type and a zero payload length,
			// all little-endian.
			out.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put("@PU5".getBytes())
					.putInt(CssApi.CAOP_REQ_LOCK_DISC).putInt(0).array());
			byte[] head = new byte[12];
			new DataInputStream(other.getInputStream()).readFully(head);
			// Offset 4 of the reply header holds the response type, so this other client now holds
			// the lock.
			assertEquals(CssApi.CAOP_RESP_LOCK_DISC, ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4));

			// While the other socket holds the lock, RemoteCss gets no data and status -30.
			assertNull(RemoteCss.execCmd(DRIVE, status, CssApi.CAOP_REQ_LOCK_DISC, null, 0));
			assertEquals(-30, status[0]);
		}

		byte[] id = null;
		// After the other socket closes, the lock is retried every 100 ms for up to 50 tries,
		// since the drive may not see the close at once. The granted reply is a 40-digit lowercase
		// hex id.
		for (int i = 0; i < 50 && id == null; i++) {
			Thread.sleep(100);
			id = RemoteCss.execCmd(DRIVE, status, CssApi.CAOP_REQ_LOCK_DISC, null, 0);
		}
		assertTrue(new String(id).matches("[0-9a-f]{40}"));
	}

	@Test
	public void firmwareUploadEndsWithSuccess() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("10.10.10.150"));
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

		// MIN_VALUE marks that the callback has not yet given the task's result code.
		final int[] result = {Integer.MIN_VALUE};
		// Runs on the thread pool so the task's background work goes on while this thread pumps
		// the main looper.
		new WifiOddFwupTask(activity, code -> result[0] = code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Answers Yes to the confirmation and OK to the result, as the user would.
		for (int i = 0; i < 600 && result[0] == Integer.MIN_VALUE; i++) {
			// Up to 600 rounds of at least 100 ms each, about a minute, before the final check.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// A showing dialog with a positive button is either the confirmation or the result;
			// the short sleep lets it settle before the click.
			if (dialog != null && dialog.isShowing() && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
				Thread.sleep(200);
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			Thread.sleep(100);
		}
		// 0 is the success code.
		assertEquals(0, result[0]);
	}
}
