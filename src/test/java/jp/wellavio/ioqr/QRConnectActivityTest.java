/*
 * Drives QRConnectActivity under Robolectric with a shadow back camera. scan presses start, hands
 * the preview its surface, then feeds NV21 frames holding a QR code drawn with ZXing until the
 * result or error panel shows. One test reads a Wi-Fi code and checks the network it registers and
 * enables. The other reaches the activity from ActivityPrepare's screen and feeds a code without
 * the WI: line, which ends on the error panel.
 */
package jp.wellavio.ioqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.ActivityPrepare;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWifiInfo;

/** QR connect with the phone's back camera: the test shows it frames (NV21, 640x480) holding a QR code. */
@RunWith(RobolectricTestRunner.class)
public class QRConnectActivityTest {
	/**
	 * The same Robolectric application's manager is shared by the activities, so networks they add
	 * can be read here.
	 */
	private final WifiManager mWifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

	@Before
	public void camera() {
		// A single back camera with orientation 90, and camera permission granted, so the activity
		// can open it without a prompt.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about ten seconds), idling the main looper between
	 * checks; it fails if done never holds.
	 */
	private static void run(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Start pressed, the preview gets its surface (the camera opens) and the camera sees text until a panel shows. */
	private static View scan(QRConnectActivity qr, String text) throws Exception {
		qr.findViewById(R.id.button_qrstart).performClick();
		// The preview view is the first child of the preview base, added once start is pressed.
		QRPreviewView preview = (QRPreviewView) ((ViewGroup) qr.findViewById(R.id.preview_base)).getChildAt(0);
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), PixelFormat.RGB_565, 480, 640);

		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		// An NV21 frame is a 640x480 luma plane followed by interleaved chroma at half resolution:
		// 640*480*3/2 = 460800 bytes. Luma 255 with chroma 128 gives a blank white frame.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, 0, 640 * 480, (byte) 255);
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
		// Dark modules become luma 0 in rows 120-359 and columns 200-439, centring the 240-pixel
		// code in the frame.
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 240; x++)
				if (code.get(x, y))
					frame[(120 + y) * 640 + 200 + x] = 0;

		View result = qr.findViewById(R.id.qrresult_view), error = qr.findViewById(R.id.qrerror_view);
		run(() -> {
			// Every poll delivers the frame again, until either panel becomes visible.
			shadowOf(preview.getCamera()).invokePreviewCallback(frame);
			return result.getVisibility() == View.VISIBLE || error.getVisibility() == View.VISIBLE;
		});
		// Returns whichever panel showed, so the caller can assert which one.
		return result.getVisibility() == View.VISIBLE ? result : error;
	}

	@Test
	public void wifiCodeAddsAndEnablesItsNetwork() throws Exception {
		QRConnectActivity qr = Robolectric.buildActivity(QRConnectActivity.class).setup().get();
		// The code's CRLF-separated WI, SS, EN and PA lines are read; the SS value becomes the
		// displayed SSID.
		assertEquals(qr.findViewById(R.id.qrresult_view), scan(qr, "WI:\r\nSS:WiFi-DVD-0150\r\nEN:WPA\r\nPA:drive-pass"));
		assertEquals("WiFi-DVD-0150", ((TextView) qr.findViewById(R.id.qrresult_ssid)).getText().toString());

		// Setting shows a progress dialog, so waiting until the latest dialog is no longer one
		// reaches the outcome dialog.
		qr.findViewById(R.id.button_qrsetting).performClick();
		run(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(qr.getString(R.string.qrregisterok), shadowOf(done).getMessage().toString());
		WifiConfiguration added = mWifi.getConfiguredNetworks().get(0);
		// WifiConfiguration holds the SSID and the key inside double quotes.
		assertEquals("\"WiFi-DVD-0150\"", added.SSID);
		assertEquals("\"drive-pass\"", added.preSharedKey);
		assertTrue(shadowOf(mWifi).isNetworkEnabled(added.networkId));

		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the outcome dialog finishes the activity.
		assertTrue(qr.isFinishing());
	}

	@Test
	public void notFoundScreenOpensItAndACodeWithoutWifiSettingsShowsTheError() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("10.10.10.150"));
		shadowOf(mWifi).setConnectionInfo(info);
		// Discovery goes where no drive answers (an unused address on the drive stand-in's network).
		String broadcast = System.setProperty("wifiodd.broadcast", "10.233.233.254");
		ActivityPrepare prepare;
		try {
			prepare = Robolectric.buildActivity(ActivityPrepare.class).setup().get();
			// The QR connect view appears once discovery has found no drive.
			run(() -> prepare.findViewById(R.id.qrconnect) != null);
		} finally {
			System.setProperty("wifiodd.broadcast", broadcast);
		}

		prepare.findViewById(R.id.qrconnect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The activity that ActivityPrepare started is built from its intent, as the app would
		// start it.
		QRConnectActivity qr = Robolectric.buildActivity(QRConnectActivity.class, shadowOf(prepare).getNextStartedActivity()).setup().get();
		assertEquals(qr.findViewById(R.id.qrerror_view), scan(qr, "SS:WiFi-DVD-0150\r\nEN:WPA\r\nPA:drive-pass"));
		// The error panel's text is the error message string.
		assertEquals(qr.getString(R.string.qrresulterror), ((TextView) qr.findViewById(R.id.qrerror_text)).getText().toString());
	}
}
