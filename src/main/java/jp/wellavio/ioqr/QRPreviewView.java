/*
 * Shows the live camera image in a SurfaceView and gives other classes its camera and preview
 * size. The surface callbacks drive the camera: surfaceCreated opens it, picks the largest preview
 * size and sets orientation and display; surfaceChanged applies the size, starts the preview and
 * registers a one-shot frame callback; surfaceDestroyed stops and releases it.
 */
package jp.wellavio.ioqr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Owns the camera from surfaceCreated to surfaceDestroyed. Outside that window, or when the camera
 * could not be set up, getCamera returns null.
 */
public class QRPreviewView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Holds this view so the anonymous AsyncTask in surfaceChanged, where this means the task, can
	 * pass the view as the preview callback.
	 */
	private QRPreviewView mMe = null;
	private Camera mCamera = null;
	/**
	 * Largest supported preview size, chosen in surfaceCreated and read by surfaceChanged and
	 * getDimension.
	 */
	private Camera.Size mCameraSize;

	public QRPreviewView(Context context) {
		super(context);
		mMe = this;

		this.getHolder().addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// mCamera stays null if opening or setting up failed in surfaceCreated. mCameraSize is
		// applied here, after stopping the preview.
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.stopPreview();

			Camera.Parameters camParams = mCamera.getParameters();
			camParams.setPreviewSize(mCameraSize.width, mCameraSize.height);
			mCamera.setParameters(camParams);

			mCamera.startPreview();

			// 非同期でpreviewフレームコールバックを設定
			(new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						mCamera.setOneShotPreviewCallback(mMe);
					} catch (Exception e) {
					}
					return null;
				}
			}).execute();
		} catch (Exception e) {
			Toast.makeText(getContext(), R.string.qrmanual, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();

			// Camera.open() returns null on a device without a back-facing camera, so the camera
			// with id 0 is tried next.
			if (mCamera == null) {
				mCamera = Camera.open(0);
			}

			if (mCamera == null) {
				return;
			}

			final Camera.Parameters camParam = mCamera.getParameters();
			final List<Camera.Size> previewSizes = camParam.getSupportedPreviewSizes();

			// Sorts by pixel area, largest first: 1920x1080 (2073600) comes before 1280x720
			// (921600).
			Collections.sort(previewSizes, new Comparator<Camera.Size>() {
				@Override
				public int compare(Camera.Size lhs, Camera.Size rhs) {
					int larg = rhs.width * rhs.height;
					int smal = lhs.width * lhs.height;
					return larg - smal;
				}
			});

			// 一番でかい解像度を選択する
			mCameraSize = previewSizes.get(0);

			// 画面方向、カメラの向きに合わせて向きを自動設定
			int displayOrientation = 0;
			int phoneOrientation = 0;
			Display display = ((Activity) this.getContext()).getWindowManager().getDefaultDisplay();
			int rotation = display.getRotation();

			switch (rotation) {
				case Surface.ROTATION_0:
					phoneOrientation = 0;
					break;
				case Surface.ROTATION_90:
					phoneOrientation = 90;
					break;
				case Surface.ROTATION_180:
					phoneOrientation = 180;
					break;
				case Surface.ROTATION_270:
					phoneOrientation = 270;
					break;
			}

			Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(0, cameraInfo);

			// Camera info is read for id 0. A back camera mounted at 90 on a display at rotation 0
			// gives (90 - 0 + 360) % 360 = 90. A front camera at 270 with rotation 90 gives (270 +
			// 90) % 360 = 0, then mirrored as (360 - 0) % 360 = 0.
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				displayOrientation = (cameraInfo.orientation + phoneOrientation) % 360;
				displayOrientation = (360 - displayOrientation) % 360;
			} else {
				displayOrientation = (cameraInfo.orientation - phoneOrientation + 360) % 360;
			}

			mCamera.setDisplayOrientation(displayOrientation);
			mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			// A camera opened but not set up is released, and the user is told to connect by hand.
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
				Toast.makeText(getContext(), R.string.qrmanual, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera == null) {
			return;
		}
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	public Camera getCamera() {
		return mCamera;
	}

	/**
	 * The one-shot callback lands here, and the frame is not used.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
	}

	/**
	 * Width and height are swapped: a 1920x1080 preview gives Rect(0, 0, 1080, 1920). mCameraSize
	 * must already have been set by surfaceCreated.
	 */
	public Rect getDimension() {
		return new Rect(0, 0, mCameraSize.height, mCameraSize.width);
	}

}
