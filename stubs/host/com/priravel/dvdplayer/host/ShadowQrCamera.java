// Stand-in for the phone's camera (a device), on the launcher's phone only: once see() is called the phone has a
// back camera pointed at a QR code, and each preview callback gets a frame of the preview size (NV21) with that
// code drawn by zxing's QRCodeWriter. Before that the phone has no camera.
package com.priravel.dvdplayer.host;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowQrCamera extends ShadowCamera {
	private static String code;
	@RealObject private Camera camera;

	/** The phone gets a back camera that sees a QR code holding text. */
	static void see(String text) {
		code = text;
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		addCameraInfo(0, back);
	}

	@Implementation
	protected static Camera open() {
		return code == null ? null : ShadowCamera.open();
	}

	@Implementation
	protected static Camera open(int id) {
		if (code == null)
			throw new RuntimeException("Fail to connect to camera service");
		return ShadowCamera.open(id);
	}

	/**
	 * Calls the callback at once, inside this call, whether or not preview has started, and keeps
	 * no callback; Android delivers the one frame later on the camera's looper, once preview runs.
	 */
	@Implementation
	protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
		if (callback != null)
			callback.onPreviewFrame(frame(), camera);
	}

	/** The code, black on white, centred in a frame of the preview size, half as high as the frame. */
	private byte[] frame() {
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height, side = Math.min(w, h) / 2, left = (w - side) / 2, top = (h - side) / 2;
		BitMatrix qr;
		try {
			qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, w * h, nv21.length, (byte) 128);	// no colour
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				boolean dark = x >= left && x < left + qr.getWidth() && y >= top && y < top + qr.getHeight()
						&& qr.get(x - left, y - top);
				nv21[y * w + x] = (byte) (dark ? 16 : 235);
			}
		return nv21;
	}
}
