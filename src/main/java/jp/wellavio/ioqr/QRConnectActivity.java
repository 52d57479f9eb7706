/*
 * Walks the user from a guidance panel to a camera scan of a Wi-Fi QR code, then registers and
 * enables that network. The Start button checks the camera permission and enters Capture. Capture
 * adds the preview and finder views and starts the detect and focus threads. A detection comes
 * back through onDetect, is parsed on the main looper, and moves the screen to Result or
 * ErrBadQrCode. The Setting button runs WifiSettingTask in the background, and its closing dialog
 * finishes the activity with RESULT_OK. SetMode is the only method that changes mQrFsmState, and
 * it keeps the panels and threads in step with it.
 */
package jp.wellavio.ioqr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class QRConnectActivity extends Activity implements View.OnClickListener, DetectThread.IDetectThreadCallbackListener {

	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult matches on it to know
	 * the answer is for the camera.
	 */
	private static final int REQUEST_TAKE_PHOTO_PERMISSION = 1;

	// UIHandler

	private Handler mHandler;

	// 認識関係
	private DetectThread mDetectThread = null;
	/**
	 * Both threads exist only while in Capture: DetectStart creates them when null, and DetectStop
	 * aborts, joins and clears them.
	 */
	private FocusThread mFocusThread = null;

	// FSM

	enum QRFsm {
		Guidance,    // ガイダンス表示状態
		Capture,            // キャプチャ中
		Result,             // 認識結果表示状態
		ErrBadQrCode        // QR認識エラー
	}

	/**
	 * Current screen state, changed only by SetMode; onPause and onResume read it to stop and
	 * restart detection while the activity is hidden.
	 */
	private QRFsm mQrFsmState = QRFsm.Guidance;

	// 対象
	enum QRTarget {
		WiFi
	}

	/**
	 * WiFi is the only target; onCreate also accepts it from the "mode" extra, and any other value
	 * leaves this default.
	 */
	private QRTarget mTarget = QRTarget.WiFi;

	// UI

	private Button mStartButton;
	private Button mSettingButton;
	private Button mRetryButton;

	private View mGuidanceView;
	private View mResultView;
	private View mErrorView;

	private TextView mErrorText;

	private QRPreviewView mQRPreviewView;
	private QRFinderView mQRFinderView;
	private FrameLayout mPreviewBase;

	/**
	 * Filled by IOQRParseSQRtypeB from the scanned text, shown by SetMode in the Result panel, and
	 * handed to WifiSettingTask by the Setting button.
	 */
	private String mSSID = null;
	private String mPassword = null;
	private String mEncrypt = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mTarget = QRTarget.WiFi;

		Intent intent = this.getIntent();
		if (intent != null) {
			String mode = intent.getStringExtra("mode");
			if (mode != null) {
				if (mode.equals("WiFi")) {
					this.mTarget = QRTarget.WiFi;
				}
			}
		}

		Window window;

		window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestFeature has to run before setContentView; Android throws if the order is
		// reversed.
		window.requestFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.ioqr);

		// rotationAnimation exists from API 18 on; a jump cut swaps the layout on rotation instead
		// of animating it.
		if (Build.VERSION.SDK_INT >= 18) {
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
			window.setAttributes(lp);
		}

		// 変数初期化
		mHandler = new Handler(getMainLooper());

		// UI
		mPreviewBase = (FrameLayout) this.findViewById(R.id.preview_base);

		mStartButton = (Button) this.findViewById(R.id.button_qrstart);
		mSettingButton = (Button) this.findViewById(R.id.button_qrsetting);
		mRetryButton = (Button) this.findViewById(R.id.button_qrretry);

		mGuidanceView = this.findViewById(R.id.qrguidance_view);
		mResultView = this.findViewById(R.id.qrresult_view);
		mErrorView = this.findViewById(R.id.qrerror_view);

		mErrorText = (TextView) this.findViewById(R.id.qrerror_text);

		// タッチリスナー
		mStartButton.setOnClickListener(this);
		mSettingButton.setOnClickListener(this);
		mRetryButton.setOnClickListener(this);

		// 初期表示は開始メッセージ
		mGuidanceView.setVisibility(View.VISIBLE);
		mResultView.setVisibility(View.GONE);
		mErrorView.setVisibility(View.GONE);

		ImageView qrguid_image = (ImageView) findViewById(R.id.qrguidance_image);
		TextView qrguid_text = (TextView) findViewById(R.id.qrguidance_text);

		switch (mTarget) {
			case WiFi:
				qrguid_text.setText(R.string.qrguidance);
				qrguid_image.setImageResource(R.drawable.qrguidance);
				break;
			default:
				break;
		}
	}

	/**
	 * Enters Capture at once when the camera permission is already held; otherwise the system
	 * prompt answers later in onRequestPermissionsResult.
	 */
	private void checkPermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
					REQUEST_TAKE_PHOTO_PERMISSION);
		} else {
			SetMode(QRFsm.Capture);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_TAKE_PHOTO_PERMISSION:
				// An empty result array, as when the prompt is interrupted, counts as a denial. A
				// denial leaves the screen in Guidance with only a toast, so pressing Start asks
				// again.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					SetMode(QRFsm.Capture);
					return;
				} else {
					Toast.makeText(this, "CAMERA PERMISSION DENIED", Toast.LENGTH_SHORT).show();
					return;
				}
		}
		// Request codes other than the camera one go to the base class.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		WindowManager wm = this.getWindowManager();

		int dirImg = 0;
		// Maps the display rotation constant to degrees, e.g. ROTATION_90 gives 90, and applies it
		// as a view rotation to the preview; any value other than 0, 90 or 180 is treated as 270.
		int dirWin = wm.getDefaultDisplay().getRotation();
		if (dirWin == Surface.ROTATION_0) {
			dirImg = 0;
		} else if (dirWin == Surface.ROTATION_90) {
			dirImg = 90;
		} else if (dirWin == Surface.ROTATION_180) {
			dirImg = 180;
		} else {
			dirImg = 270;
		}

		// プレビューはキャプチャ開始まで作られない
		if (mQRPreviewView != null) {
			mQRPreviewView.setRotation(dirImg);
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Only Capture has running threads, so stopping them here and restarting them in onResume
		// keeps the camera work off while the activity is not in front.
		if (mQrFsmState == QRFsm.Capture) {
			DetectStop();
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mQrFsmState == QRFsm.Capture) {
			DetectStart();
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		QRFsm nextMode = QRFsm.Guidance;

		// Back walks the states backward: Result or ErrBadQrCode returns to scanning, Capture
		// returns to Guidance, and Guidance falls through to the default back handling. In that
		// last case nextMode stays Guidance, equal to the current state, so SetMode returns
		// without doing anything.
		if (mQrFsmState == QRFsm.Result || mQrFsmState == QRFsm.ErrBadQrCode) {
			nextMode = QRFsm.Capture;
		} else if (mQrFsmState == QRFsm.Capture) {
			nextMode = QRFsm.Guidance;
		} else {
			super.onBackPressed();
		}

		SetMode(nextMode);
	}

	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		// Start goes through the permission check before Capture, while Retry re-enters Capture
		// directly.
		if (v == mStartButton) {
			checkPermission();
		}

		if (v == mRetryButton) {
			SetMode(QRFsm.Capture);
		}

		if (v == mSettingButton) {

			if (mTarget == QRTarget.WiFi) {
				// The task receives the parsed network values as they are now. Its final dialog's
				// OK button returns RESULT_OK to the caller, detaches the preview views and closes
				// the activity.
				new WifiSettingTask(this, mSSID, mEncrypt, mPassword,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								QRConnectActivity.this.setResult(Activity.RESULT_OK);
								QRConnectActivity.this.mPreviewBase.removeAllViews();
								QRConnectActivity.this.finish();
							}
						}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			// Posted to the main looper, so it runs after this click handler returns; it detaches
			// the preview and finder views and hides the guidance panel while the task runs.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						QRConnectActivity.this.mPreviewBase.removeAllViews();
						QRConnectActivity.this.mGuidanceView.setVisibility(View.GONE);
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Switches the screen state and does nothing when the state is unchanged. Entering Capture
	 * animates the outgoing panel away and starts detection; leaving Capture shows and animates
	 * the incoming panel and stops detection.
	 */
	private void SetMode(QRFsm mode) {
		if (mQrFsmState == mode) {
			return;
		}

		if (mode == QRFsm.Capture) { // all -> QRFsm.Capture
			View disAppearView;
			switch (mQrFsmState) {
				case Guidance:
					disAppearView = mGuidanceView;
					break;
				case Result:
					disAppearView = mResultView;
					break;
				case ErrBadQrCode:
					disAppearView = mErrorView;
					break;
				default:
					return;
			}
			// The outgoing panel stays visible while qrstart plays, and the listener sets it GONE
			// when the animation ends.
			Animation animation = AnimationUtils.loadAnimation(QRConnectActivity.this,
					R.anim.qrstart);
			final View animView = disAppearView;
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			disAppearView.startAnimation(animation);
			// Detection starts together with the animation, not after it ends.
			DetectStart();
		}

		if (mQrFsmState == QRFsm.Capture) { // QRFsm.Capture -> all
			View appearView;
			switch (mode) {
				case Guidance:
					appearView = mGuidanceView;
					break;
				case Result:
					appearView = mResultView;
					break;
				case ErrBadQrCode:
					appearView = mErrorView;
					switch (mTarget) {
						case WiFi:
							// The error panel is the only panel whose text is chosen per target.
							mErrorText.setText(R.string.qrresulterror);
							break;
						default:
							break;
					}
					break;
				default:
					return;
			}
			Animation animation = AnimationUtils.loadAnimation(QRConnectActivity.this,
					R.anim.qrend);
			// The panel is made visible before the qrend animation starts so that the animation
			// can be seen; DetectStop then blocks until both threads end or time out.
			appearView.setVisibility(View.VISIBLE);
			appearView.startAnimation(animation);
			DetectStop();
		}

		// mEncrypt is non-null here because Result is only entered after IOQRParseSQRtypeB
		// succeeds, which requires an encryption value. For NONE the password row is hidden and a
		// localized label replaces the raw value.
		if (mode == QRFsm.Result && mTarget == QRTarget.WiFi) {
			findViewById(R.id.qrresult_wifi).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.qrresult_ssid))
					.setText(mSSID);

			if (!mEncrypt.equals("NONE")) {
				((TextView) findViewById(R.id.qrresult_encrypt))
						.setText(mEncrypt);
				findViewById(R.id.qrresult_password_row).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.qrresult_password))
						.setText(mPassword);
			} else {
				((TextView) findViewById(R.id.qrresult_encrypt))
						.setText(R.string.encrypt_none);
				findViewById(R.id.qrresult_password_row).setVisibility(View.GONE);
			}
		}

		// Assigned last, so every block above still sees the previous state.
		mQrFsmState = mode;
	}

	/**
	 * Creates the preview and finder views once and reuses them, stacking the finder over the
	 * preview in mPreviewBase. New threads start only when the fields are null, so a repeat call
	 * while detection runs does nothing.
	 */
	private void DetectStart() {
		if (mQRPreviewView == null) {
			mQRPreviewView = new QRPreviewView(this);
			mPreviewBase.addView(mQRPreviewView);
		}

		if (mQRFinderView == null) {
			mQRFinderView = new QRFinderView(this);
			mPreviewBase.addView(mQRFinderView);
		}

		if (mDetectThread == null) {
			mDetectThread = new DetectThread(mQRPreviewView, this);
			mDetectThread.start();
		}

		if (mFocusThread == null) {
			mFocusThread = new FocusThread(mQRPreviewView);
			mFocusThread.start();
		}
	}

	/**
	 * Asks each thread to abort and waits up to 10 seconds for it to end. The field is cleared
	 * even if the wait times out or is interrupted, so the next DetectStart builds fresh threads.
	 */
	private void DetectStop() {
		if (mDetectThread != null) {
			try {
				mDetectThread.abort();
				mDetectThread.join(10000);
			} catch (InterruptedException e) {
			}
			mDetectThread = null;
		}

		if (mFocusThread != null) {
			try {
				mFocusThread.abort();
				mFocusThread.join(10000);
			} catch (InterruptedException e) {
			}
			mFocusThread = null;
		}
	}

	/**
	 * Parses the scanned text line by line. The first line must start with WI:, and later lines
	 * starting with SS:, EN: and PA: give the SSID, encryption and password, with the last line
	 * winning on repeats. Example: the lines WI:, SS:Home, EN:WPA, PA:abc123 yield Home, WPA and
	 * abc123 and return true; EN:WPA with no PA: line returns false.
	 */
	private boolean IOQRParseSQRtypeB(String qr) {
		this.mSSID = null;
		this.mEncrypt = null;
		this.mPassword = null;

		// Carriage returns become newlines, so CRLF and CR-only text split the same way; the empty
		// lines this leaves match no prefix and are skipped. Text made only of line breaks splits
		// into an empty array.
		qr = qr.replace("\r", "\n");
		String[] lines = qr.split("\n");
		if (lines.length == 0) {
			return false;
		}

		if (!lines[0].startsWith("WI:")) {
			return false;
		}

		for (int index = 1; index < lines.length; index++) {
			if (lines[index].startsWith("SS:")) {
				this.mSSID = lines[index].substring(3);
			}

			if (lines[index].startsWith("EN:")) {
				this.mEncrypt = lines[index].substring(3);
			}

			if (lines[index].startsWith("PA:")) {
				this.mPassword = lines[index].substring(3);
			}
		}

		// The accepted encryption values are exactly WEP, WPA and NONE, compared case-sensitively,
		// and a password is required unless the value is NONE.
		if (mSSID == null || mEncrypt == null) {
			return false;
		}
		if (!mEncrypt.equals("WEP") && !mEncrypt.equals("WPA") && !mEncrypt.equals("NONE")) {
			return false;
		}
		if (!mEncrypt.equals("NONE") && mPassword == null) {
			return false;
		}

		return true;
	}

	@Override
	public void onDetect(final com.google.zxing.Result result) {
		// mHandler runs on the main looper, so the parse, which writes the shared network fields,
		// and the panel change both happen on the main thread, whatever thread calls this.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				String qr = result.getText();

				if (mTarget == QRTarget.WiFi) {
					if (IOQRParseSQRtypeB(qr)) {
						SetMode(QRFsm.Result);
					} else {
						SetMode(QRFsm.ErrBadQrCode);
					}
				}
			}
		});
	}

	/**
	 * Registers and enables the scanned network off the main thread while a spinner dialog blocks
	 * the screen, then reports the outcome in a dialog. Its own copies of the SSID, encryption and
	 * password shadow the activity's fields.
	 */
	class WifiSettingTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Task-local outcome codes, unrelated to Activity.RESULT_OK: 0 means connected, -1 means
		 * not found or not enabled, and 1 means the system refused to add the network.
		 */
		private static final int RESULT_OK = 0;
		private static final int RESULT_ERROR = -1;
		private static final int RESULT_ADD_NETWORK_FAILED = 1;

		private final Context mContext;
		private final String mSSID;
		private final String mEncrypt;
		private final String mPassword;

		private final DialogInterface.OnClickListener mOnClickListener;

		private ProgressDialog progressDialog = null;

		public WifiSettingTask(Context context, String ssid, String encrypt, String password,
							   DialogInterface.OnClickListener onClickListener) {
			super();
			mContext = context;
			mSSID = ssid;
			mEncrypt = encrypt;
			mPassword = password;
			mOnClickListener = onClickListener;
		}

		/**
		 * WifiConfiguration stores SSIDs in quotes, so the match adds them. Every entry with this
		 * SSID is tried until one enables. RESULT_ERROR comes back if none matches or enables, or
		 * while Wi-Fi is not on yet and the list is null.
		 */
		private int connect2IoDataWiFi(WifiManager wifiMgr) {
			List<WifiConfiguration> wifiList = wifiMgr.getConfiguredNetworks();
			if (wifiList == null) {
				return RESULT_ERROR;
			}
			for (WifiConfiguration wifi : wifiList) {
				if (wifi.SSID == null) {
					continue;
				}
				if (wifi.SSID.equals("\"" + mSSID + "\"")) {
					// 該当するWiFi SSIDが見つかったらネットワーク接続を試みる
					if (wifiMgr.enableNetwork(wifi.networkId, true)) {
						return RESULT_OK;
					}

					Log.e("QRC", "wifiMgr.enableNetwork() false");
				}
			}
			return RESULT_ERROR;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// WifiManagerを取得
			WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

			// WiFiを有効に
			if (!wifiMgr.isWifiEnabled()) {
				// Enabling Wi-Fi is asynchronous; the fixed 2-second sleep gives the radio time to
				// come up before the configured networks are read.
				wifiMgr.setWifiEnabled(true);
				try {
					// TODO: 状態が変わるまで待つ
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// 既に登録済みの場合を想定
			{
				int ret = connect2IoDataWiFi(wifiMgr);
				// A failure here is not final, because the network is then added and tried again.
				if (ret == RESULT_OK) {
					return ret;
				}
			}

			// WiFi情報の設定
			WifiConfiguration wifi = new WifiConfiguration();
			// The SSID and keys are wrapped in double quotes, the form WifiConfiguration uses for
			// ASCII values, which is also the form connect2IoDataWiFi matches against.
			wifi.SSID = "\"" + mSSID + "\"";

			// Any value other than NONE and WEP is set up as WPA with a pre-shared key.
			if (mEncrypt.compareTo("NONE") == 0) {
				// 暗号化なし
				wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			} else if (mEncrypt.compareTo("WEP") == 0) {
				// WEP暗号
				wifi.wepKeys[0] = "\"" + mPassword + "\"";
				wifi.wepTxKeyIndex = 0;
				wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				// WEP puts the quoted password in key slot 0, transmits with that slot, and uses
				// shared-key authentication with no key management.
				wifi.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			} else {
				// WPA暗号
				wifi.preSharedKey = "\"" + mPassword + "\"";
				wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				wifi.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			}

			// 新しい接続先のWiFi情報を登録
			int networkId = wifiMgr.addNetwork(wifi);

			// 新しい接続先が追加できなければエラー
			if (networkId < 0) {
				// addNetwork returns -1 when the system rejects the configuration, and this case
				// gets its own message.
				return RESULT_ADD_NETWORK_FAILED;
			}

			// The new entry is then found by its SSID and enabled in the same way as an existing
			// one.
			return connect2IoDataWiFi(wifiMgr);
		}

		@Override
		protected void onPreExecute() {
			// The spinner cannot be cancelled, so the user waits for doInBackground to finish;
			// onPostExecute closes it.
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setMessage(mContext.getText(R.string.qrconfiguringwifi));
			progressDialog.setTitle(R.string.qrconnect);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.cancel();

			String message = null;
			// The result codes map to three messages: connected, network not added, and any other
			// failure. The alert can only be closed with OK, which runs the listener passed in by
			// the activity.
			if (result == RESULT_OK) {
				message = mContext.getString(R.string.qrregisterok);
			} else if (result == RESULT_ADD_NETWORK_FAILED) {
				message = mContext.getString(R.string.qrregisterng_auth);
			} else {
				message = mContext.getString(R.string.qrregisterng);
			}

			if (message != null) {
				AlertDialog dialog = new AlertDialog.Builder(mContext)
						.setTitle(mContext.getString(R.string.qrconnect)).setMessage(message)
						.setPositiveButton("OK", mOnClickListener).create();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		}
	}
}
