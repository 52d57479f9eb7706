/*
 * Plays a DVD served over the network: a full-screen video surface gets an auto-hiding control
 * panel, an optional draggable remote-control pad and selection dialogs, all forwarding to native
 * egp* player calls. When the surface is sized, a render thread starts along with a second thread
 * that opens the WebDAV URL chosen by probing the server. Native events then arrive as numeric
 * messages, which processMsg turns into UI updates, dialogs or further commands. Lifecycle
 * callbacks, a call-state listener, a screen-off receiver and a display listener pause, resume or
 * stop playback, reading the lifecycle state kept in mActivityFsm.
 */
package org.libsdl.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.ActivityMainBase;
import com.priravel.dvdplayer.sku.SkuBase;
import com.priravel.uiwidget.SmiAlertDlg;
import com.priravel.uiwidget.SmiProgressDlg;
import com.priravel.uiwidget.SmiScrollAlertDlg;
import com.priravel.uiwidget.SmiScrollView;
import com.priravel.util.Env;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SDLWifiActivity extends ActivityMainBase implements SensorEventListener {
	/**
	 * Static, so it is shared by all instances; onCreate reassigns it from the system service each
	 * time, and __enableSensor uses it to register for accelerometer events while the activity is
	 * resumed.
	 */
	private static SensorManager mSensorManager;
	private static AudioManager mAudioManager;
	private GestureDetector mGestureDetector = null;
	/**
	 * Filled by getDisplaySize: the include value is the real screen size with system bars and the
	 * exclude value is the usable area. Both drag listeners of the remote pad bound the pad by the
	 * include size.
	 */
	private Point mDispSizeIncludeNavBar= null;
	private Point mDispSizeExcludeNavBar = null;
	private TableLayout mControlPanel = null;
	private SeekBar mProgressBar = null;
	private TextView mElapseTimeTextView = null; 
	private TextView mDurationTimeTextView = null;
	/**
	 * Delay after which the control panel and the ad hide and the navigation bar is hidden again;
	 * each show restarts the countdown.
	 */
	private int mCtrlPanelAndNavBarAutoHideTime = 10000;	//millisecond
	private LinearLayout mUopNotAllowed = null;
	private int mForbidSignAutoHideTime = 3000; //millisecond
	private GridLayout mRmCtrlPane= null;
	private ImageButton mRmCtrlBtnOk= null;
	private ImageButton mRmCtrlBtnUp= null;
	private ImageButton mRmCtrlBtnDown= null;
	private ImageButton mRmCtrlBtnLeft= null;
	private ImageButton mRmCtrlBtnRight= null;
	private ImageView mPlayBtn = null;
	private ImageView mNextBtn = null;
	private ImageView mPrevBtn = null;
	private ImageView mForwardJumpBtn= null;
	private ImageView mBackwardJumpBtn= null;
	private ImageView mMenuBtn = null;
	private ImageView mCardboardBtn= null;
	private ImageView mAdoSelectBtn = null;
	private ImageView mSubSelectBtn = null;
	private ImageView mAngleSelectBtn = null;

	private __JGuiUpdateHelper mGuiUpdateHelper = null;
	private SmiProgressDlg mLoadingDialog = null;	
	private boolean m_bIsShowingErrDialog = false;
	/**
	 * Set to -1 whenever the cardboard view is off, and the icon of mCardboardBtn is chosen from
	 * this value.
	 */
	private int m_nCardboardPresentType = -1;	//0:2D cardboard; 1:correct distortion cardboard
	/**
	 * Also used as an index into the four radio buttons of the cardboard dialog, so it must stay
	 * within 0..3.
	 */
	private int m_nCardboardGlassType = 0;	//0:disable; 1:4.5inch; 2:5inch; 3:5.5inch
	private boolean m_bEnableDistoCorrection = false;	
	/**
	 * Physical screen size estimated in onCreate from pixels and dpi; it is passed to every
	 * egpEnableCardboardView call and disables glass sizes when the screen is wider than a
	 * threshold.
	 */
	private float m_fScreenWidthInMeters = -1.0f;
	private float m_fScreenHeightInMeters = -1.0f;
	/**
	 * Stream id sent to egpSpicStreamChange to turn subtitles off; make_SpicRadioGroup maps a
	 * current stream equal to it onto the extra disable button, whose id is the language count.
	 */
	private static final int DISABLED_SPIC_SID = 62;
	/**
	 * Path of a bookmark file taken from the launching intent: onStop saves the position into it,
	 * and the open-completed message plays from it once and then deletes it.
	 */
	private String mBookmark= null;
	/**
	 * True while a play/pause click is being processed, including the 200 ms check that follows; a
	 * second click in that time finds it already true and is ignored.
	 */
	private	AtomicBoolean mIsDoingPlayPause = new AtomicBoolean(false);
	/**
	 * A fraction, not a percent, because it is compared with level divided by scale from the
	 * battery broadcast.
	 */
	private final float MIN_BATTERY_LEVEL = 0.3f;	//30%
	private BroadcastReceiver mBatteryLevelRecv = null;

	/**
	 * Disc id read at creation; the play button compares it with a fresh read before it resumes
	 * playback.
	 */
	private String mDiscId = null;
	private TelephonyManager mTelephonyManager = null;
	private PhoneStateListener mPhoneStateListener =null;

	/**
	 * Bits of the UOP status filled by egpGetUopStatus; updateControlPanel may show the matching
	 * selection button only when its bit is set.
	 */
	private final int mAudioChangeUopMask = 0x100000;
	private final int mSpicChangeUopMask = 0x200000;
	private final int mAngleChangeUopMask = 0x400000;

	public SDLWifiActivity(){
		super();
		mLogTag = "SDLA";
	}
	/**
	 * Showing removes any pending hide before posting a new one, so only one is queued and each
	 * call extends visibility by a full mCtrlPanelAndNavBarAutoHideTime. Hiding just cancels the
	 * timer. Before __setupGUI has found the panel, nothing happens.
	 */
	private void setControlPanelVisible(boolean bVisible) {
		if (null != mControlPanel) {
			if (bVisible) {
				mControlPanel.setVisibility(View.VISIBLE);
				mMsgHandler.removeCallbacks(mControlPanelAutoHideRunnable);
				mMsgHandler.postDelayed(mControlPanelAutoHideRunnable, mCtrlPanelAndNavBarAutoHideTime);
			} else {
				mControlPanel.setVisibility(View.INVISIBLE);
				mMsgHandler.removeCallbacks(mControlPanelAutoHideRunnable);
			}
		}
	}
	/**
	 * Runs on mMsgHandler after the timeout; besides the panel it hides the ad view, which
	 * setControlPanelVisible(false) leaves as it is.
	 */
	private  Runnable mControlPanelAutoHideRunnable = new Runnable(){
		public void run() {
			if (null != mControlPanel) {
				mControlPanel.setVisibility(View.INVISIBLE);
			}
			setAdVisibility(View.INVISIBLE);
		}
	};
	/**
	 * Shows the not-allowed sign for mForbidSignAutoHideTime, restarting the timer on repeated
	 * calls in the same way as the control panel.
	 */
	private void setNowAllowedSignVisible(boolean bVisible) {
		if (null != mUopNotAllowed) {
			if (bVisible) {
				mUopNotAllowed.setVisibility(View.VISIBLE);
				mMsgHandler.removeCallbacks(mUopNotAllowedAutoHideRunnable);				
				mMsgHandler.postDelayed(mUopNotAllowedAutoHideRunnable, mForbidSignAutoHideTime);
			} else {
				mUopNotAllowed.setVisibility(View.INVISIBLE);				
				mMsgHandler.removeCallbacks(mUopNotAllowedAutoHideRunnable);
			}
		}
	}
	private  Runnable mUopNotAllowedAutoHideRunnable = new Runnable(){
		public void run() {
			if (null != mUopNotAllowed) {
				mUopNotAllowed.setVisibility(View.INVISIBLE);
			}
		}
	};
	/**
	 * Resets fields shared with the base class, including the static render-thread reference, so
	 * that surfaceChanged of a new instance starts a fresh render thread. It runs after
	 * super.onCreate and before mMyThis is set again.
	 */
	private void __initializeVariables() {
		mMyThis = null;
		mVideoSurface = null;
		mSDLVdoRenderThread = null;
		mIsForceSkipEvents= false;
		mIsUserPause= false;
		mIsPlaybackPage = true;
	}
	/**
	 * Null means no render thread is running for this activity: surfaceChanged starts one only
	 * when it is null, and __handleDestroy joins it and clears it.
	 */
	protected static Thread mSDLVdoRenderThread = null;
	/**
	 * Keeps at most one hide pending: an earlier scheduled hide is removed before the new one is
	 * posted, and the runnable is created once and then reused.
	 */
	protected void delayedHideNavBar(long delayMillis) {
		if (null != mAutoHideNavBar) {
			mMsgHandler.removeCallbacks(mAutoHideNavBar);			
		}
		if (null == mAutoHideNavBar) {
			mAutoHideNavBar = new Runnable() {
				@Override
				public void run() {
					hideNavBar();
				}
			};
		}
		mMsgHandler.postDelayed(mAutoHideNavBar, delayMillis);
	}
	private Runnable mAutoHideNavBar = null;
	private void hideNavBar() {
		View current = getWindow().getDecorView();
		// From API 19 the immersive flags hide both bars while the layout still uses the whole
		// screen; older versions can only dim the bars with low-profile mode.
		if (Build.VERSION.SDK_INT >= 19) {
			current.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE);
		} else {
			current.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}
	private void unhideNavBar() {
		View current = getWindow().getDecorView();
		// Same flags as hideNavBar but without HIDE_NAVIGATION, so the navigation bar shows while
		// the status bar stays hidden; a re-hide is then scheduled after the auto-hide timeout.
		if (Build.VERSION.SDK_INT >= 19) {
			current.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE);
		} else {
			current.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
		delayedHideNavBar(mCtrlPanelAndNavBarAutoHideTime);
	}
	private void getDisplaySize() {
		mDispSizeExcludeNavBar = new Point(0, 0);
		mDispSizeIncludeNavBar = new Point(0, 0);
		Display dsp = getWindowManager().getDefaultDisplay();
		
		// getSize gives the area without system decorations and getRealSize the whole screen; new
		// Point objects are made on each call before they are filled.
		dsp.getSize(mDispSizeExcludeNavBar);
		dsp.getRealSize(mDispSizeIncludeNavBar);
	}
	/**
	 * Returns the room the system bars take, as real size minus usable size, or (0, 0) below API
	 * 19 or when there is no difference. Example: a real 1920x1080 screen with 1794x1080 usable
	 * returns (126, 0), a bar on the side.
	 */
	private Point getNavBarSize(){
		if(Build.VERSION.SDK_INT >= 19){
			getDisplaySize();
			int x_diff= mDispSizeIncludeNavBar.x-mDispSizeExcludeNavBar.x;
			int y_diff= mDispSizeIncludeNavBar.y-mDispSizeExcludeNavBar.y;
			Log.d("SDL", "x_diff:"+x_diff+",y_diff:"+y_diff);
			if(x_diff> 0|| y_diff> 0)
				return new Point(x_diff, y_diff);
		}
		return new Point();
	}
	public void setFullScreenWindowLayout() {
		// handling for notched devices
		if(Build.VERSION.SDK_INT >= 28){
			// From API 28, content may extend under the status bar and into a display cutout on
			// the short edges, with a transparent status bar and a translucent navigation bar;
			// earlier versions are left unchanged.
			Window window = getWindow();
			View decorView= window.getDecorView();
			int styleOption= 	View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
											View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			decorView.setSystemUiVisibility(styleOption);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);

			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.layoutInDisplayCutoutMode= WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.setAttributes(layoutParams);
		}
	}
	private void __setupGUI() {
		// The fields looked up here stay null until this runs, so it must come before any code
		// that reads them. Optional parts depend on the SKU: the remote pad, the cardboard button
		// and each jump button are wired only when enabled or when the jump gap is positive.
		Point navBarSize = getNavBarSize();
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// When neither fullscreen nor low-profile is set, the bars have been
						// revealed; unhideNavBar applies this activity's own flags and schedules
						// hiding them again.
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 
								&& (visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
							unhideNavBar();
						}
					}
				});
		// set content view begin
		setContentView(R.layout.play_view);
		// set content view end

		mVideoSurface = (SurfaceView)findViewById(R.id.videoSurface);
		if(mSkuInstance.getExternalDisplayPolicy() == SkuBase.EXTDISP_STOP_IF_DETECTED){
			// Under the stop-on-external-display policy the surface is marked secure, which keeps
			// its content out of screenshots and off non-secure displays.
			mVideoSurface.setSecure(true);
		}

		mVideoSurface.getHolder().addCallback(new __JSurfaceHolderCallbackImpl());
		
		int	nLicenseCheckPolicy=0;

		nLicenseCheckPolicy = mSkuInstance.getLicenseCheckPolicy();

		// Ads load only when the app is unpaid and the license policy is none of 32, 33 or 37.
		if(!mSkuInstance.getPaymentStatus(getApplicationContext()) &&
				nLicenseCheckPolicy != 32 &&
				nLicenseCheckPolicy != 33 &&
				nLicenseCheckPolicy != 37){
			loadAd(R.id.adcontainer);	
		}
		mUopNotAllowed = (LinearLayout)findViewById(R.id.notAllowedSign);
		
		// Remote control view begin
		if (mSkuInstance.isVirtualRemoteControlEnabled()) {
			mRmCtrlPane = (GridLayout)findViewById(R.id.rmctrlPane);
			RemoteCtrlOnTouchListenerImpl remoteCtrlOnTouchListenerImpl = new RemoteCtrlOnTouchListenerImpl();
			mRmCtrlPane.setOnTouchListener(remoteCtrlOnTouchListenerImpl);
			
			RemoteCtrlBtnOnTouchListenerImpl remoteCtrlBtnOnTouchListenerImpl = new RemoteCtrlBtnOnTouchListenerImpl();
			mRmCtrlBtnOk = (ImageButton)findViewById(R.id.rmctrlBtnOK);
			mRmCtrlBtnOk.setOnTouchListener(remoteCtrlBtnOnTouchListenerImpl);
			mRmCtrlBtnUp = (ImageButton)findViewById(R.id.rmctrlBtnUp);
			mRmCtrlBtnUp.setOnTouchListener(remoteCtrlBtnOnTouchListenerImpl);
			mRmCtrlBtnDown = (ImageButton)findViewById(R.id.rmctrlBtnDown);
			mRmCtrlBtnDown.setOnTouchListener(remoteCtrlBtnOnTouchListenerImpl);
			mRmCtrlBtnLeft = (ImageButton)findViewById(R.id.rmctrlBtnLeft);
			mRmCtrlBtnLeft.setOnTouchListener(remoteCtrlBtnOnTouchListenerImpl);
			mRmCtrlBtnRight = (ImageButton)findViewById(R.id.rmctrlBtnRight);
			mRmCtrlBtnRight.setOnTouchListener(remoteCtrlBtnOnTouchListenerImpl);
		}
		// Remote control view end
		
		// control panel view begin 
		mControlPanel = (TableLayout)findViewById(R.id.controlPanel);
		mProgressBar = (SeekBar)findViewById(R.id.progressbar);
		mElapseTimeTextView = (TextView)findViewById(R.id.elapseTime); 
		mDurationTimeTextView = (TextView)findViewById(R.id.durationTime); 
		
		PlayCtrlBtnOnClickListenerImpl PlayCtrlBtnOnClickListenerImpl = new PlayCtrlBtnOnClickListenerImpl();
		mMenuBtn = (ImageView)findViewById(R.id.menuBtn);
		mMenuBtn.setOnClickListener(PlayCtrlBtnOnClickListenerImpl);
		if(mSkuInstance.isCardboardDisplayEnabled()){
			mCardboardBtn = (ImageView)findViewById(R.id.cardboardBtn);
			mCardboardBtn.setOnClickListener(PlayCtrlBtnOnClickListenerImpl);
			mCardboardBtn.setVisibility(View.VISIBLE);
		}
		int nBackwardJumpTimeGap= mSkuInstance.getBackwardJumpTimeGap();
		mBackwardJumpBtn = (ImageView)findViewById(R.id.bwdJumpBtn);
		if(nBackwardJumpTimeGap > 0){
			mBackwardJumpBtn.setVisibility(View.VISIBLE);
			mBackwardJumpBtn.setOnClickListener(PlayCtrlBtnOnClickListenerImpl);
		}
		mPrevBtn = (ImageView)findViewById(R.id.prevBtn);
		mPrevBtn.setOnClickListener(PlayCtrlBtnOnClickListenerImpl);
		mPlayBtn = (ImageView)findViewById(R.id.playBtn);
		mPlayBtn.setOnClickListener(PlayCtrlBtnOnClickListenerImpl);
		mNextBtn = (ImageView)findViewById(R.id.nextBtn);
		mNextBtn.setOnClickListener(PlayCtrlBtnOnClickListenerImpl);
		int nForwardJumpTimeGap= mSkuInstance.getForwardJumpTimeGap();
		mForwardJumpBtn = (ImageView)findViewById(R.id.fwdJumpBtn);
		if(nForwardJumpTimeGap > 0){
			mForwardJumpBtn.setVisibility(View.VISIBLE);
			mForwardJumpBtn.setOnClickListener(PlayCtrlBtnOnClickListenerImpl);
		}
		mAdoSelectBtn = (ImageView)findViewById(R.id.adoBtn);
		mAdoSelectBtn.setOnClickListener(PlayCtrlBtnOnClickListenerImpl);
		mSubSelectBtn = (ImageView)findViewById(R.id.spicBtn);
		mSubSelectBtn.setOnClickListener(PlayCtrlBtnOnClickListenerImpl);		
		mAngleSelectBtn = (ImageView)findViewById(R.id.angleBtn);
		mAngleSelectBtn.setOnClickListener(PlayCtrlBtnOnClickListenerImpl);
		// control panel view end
		
		Log.d("sdl", "navBarSize.x:"+navBarSize.x+",navBarSize.y:"+navBarSize.y);
		Log.d("sdl", "Build.MODEL name:"+Build.MODEL);

		// When the system bar sits at the bottom, the panel is lifted by the bar's height so the
		// bar does not cover it.
		if(navBarSize.y!=  0){
			Log.d("sdl", "bottom side has Nav bar!");
			float cur_y= mControlPanel.getY();
			mControlPanel.setY(cur_y- navBarSize.y);
		}

		setControlPanelVisible(true);

		// set progress bar behavior begin
		mProgressBar.setOnSeekBarChangeListener(new __JSeekBarChangeListenerImpl());
		// set progress bar behavior end 
		
		// GUI update helper begin
		mGuiUpdateHelper = new __JGuiUpdateHelper();
		// GUI update helper end

	}
	private void __enableSensor(boolean enable) {

		// Registers or unregisters the default accelerometer at game rate; onResume and onPause
		// call it, so the listener runs only while the activity is resumed.
		if (enable) {
			 mSensorManager.registerListener(this,
			 mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
			 SensorManager.SENSOR_DELAY_GAME, null);
		} else {
			mSensorManager.unregisterListener(this,
							mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: mServerIP must come from the extras before getDiscid queries the server,
		// the title-less window must be requested before __setupGUI calls setContentView, and the
		// gesture detector is built only after the panel it controls exists.
		mLog.i(mLogTag,"onCreate():"+this);

		mIsUSBMode= false;
		super.onCreate(savedInstanceState);
		__initializeVariables();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras, mServerIP and mBookmark stay null; a null mServerIP makes processMsg
		// ignore region errors and changes how surfaceChanged picks the URL.
		if (bundle != null) {
			mServerIP = bundle.getString("PATH");
			mBookmark = bundle.getString("Bookmark");
		}
		mMyThis = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		__setupGUI();
		mGestureDetector = new GestureDetector(this, new JOnGestureListener(mControlPanel));
				
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		mDisplayManager = (DisplayManager)getSystemService(DISPLAY_SERVICE);
		
		getDisplaySize();
		//register broadcast receiver		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SHUTDOWN);
		filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");		

		registerReceiver(mBroadcastRecv, filter);
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				// A call going off-hook pauses playback, audio and rendering, but only when the
				// player is playing and the user has not paused.
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if(!mIsUserPause && EPlaybackMode.getEnumOf(egpGetPlaybackMode())== EPlaybackMode.E_PM_PLAY){
						egpPause(true);
						if(null!= mAudioTrack)
							mAudioTrack.pause();
						egpPauseRendering(true);
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					// Resume playback only when the activity is in a running state;
					// otherwise the activity lifecycle handles it.
					EActivityState currentState= mActivityFsm.GetCurrentState();
					// When the user has paused, rendering runs for 100 ms and is then paused
					// again, while playback and audio stay paused.
					if(currentState== EActivityState.E_AS_ONRESUME	|| 
						 currentState== EActivityState.E_AS_ONPAUSE 	|| 
						 currentState== EActivityState.E_AS_ONRESTART){
						if(!mIsUserPause){
							egpPause(false);
							if(null!= mAudioTrack)
								mAudioTrack.play();
							egpPauseRendering(false);
						}
						else{	
							egpPauseRendering(false);
							mMsgHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									egpPauseRendering(true);
								}
							}, 100);
						}
					}
					break;
				}
			}
		};

		mActivityFsm.SetCurrentState(EActivityState.E_AS_ONCREATE);
		
		// Entries left in the WebDAV database are cleared before the new session.
		if(mWebdavDB.Count()!= 0)
			mWebdavDB.Clear();
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// Pixels divided by dots per inch gives inches, and multiplying by 0.025 gives an
		// approximate size in metres. Example: 1080 pixels at 420 dpi gives about 2.57 inches, so
		// about 0.064 m.
		m_fScreenWidthInMeters  = dm.widthPixels / dm.xdpi * 0.025f;
		m_fScreenHeightInMeters = dm.heightPixels / dm.ydpi * 0.025f;
		mDiscId = getDiscid();
	}
	@Override
	public void onStart() {
		mLog.i(mLogTag, "onStart()");
		super.onStart();
		// Each start shows the panel and the navigation bar with fresh auto-hide timers.
		setControlPanelVisible(true);
		unhideNavBar();

		mActivityFsm.SetCurrentState(EActivityState.E_AS_ONSTART);
		// Call-state callbacks run from here until onStop. Android 12 and later refuse them to an
		// app that targets it without READ_PHONE_STATE; playback then goes on through calls.
		try {
			// Listening lasts until onStop switches it to LISTEN_NONE.
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {
			mLog.e(mLogTag, "call states refused: " + e);
		}
	}

	@Override
	public void onRestart() {
		mLog.i(mLogTag, "onRestart()");
		super.onRestart();

		mActivityFsm.SetCurrentState(EActivityState.E_AS_ONRESTART);

		// Coming back resumes playback unless the user paused; a user pause gets the same 100 ms
		// rendering run as the call-idle case.
		if(!mIsUserPause){
			egpPause(false);
			if(null!= mAudioTrack)
				mAudioTrack.play();
			egpPauseRendering(false);
		}
		else{	
			egpPauseRendering(false);
			mMsgHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					egpPauseRendering(true);
				}
			}, 100);
		}
	}
	@Override
	protected void onResume() {
		mLog.i(mLogTag, "onResume()");
		super.onResume();
		// The display listener, ad and sensor are active only between onResume and onPause.
		if (mDisplayManager != null) 
			mDisplayManager.registerDisplayListener(mDisplayListener, null);
		resumeAd();
		__enableSensor(true);
		mActivityFsm.SetCurrentState(EActivityState.E_AS_ONRESUME);
	}

	@Override
	protected void onPause() {
		mLog.i(mLogTag, "onPause()");
		super.onPause();
		if (mDisplayManager != null) 
			mDisplayManager.unregisterDisplayListener(mDisplayListener);
		pauseAd();
		__enableSensor(false);
		mActivityFsm.SetCurrentState(EActivityState.E_AS_ONPAUSE);
	}

	@Override
	protected void onStop() {
		mLog.i(mLogTag, "onStop()");
		// Call-state callbacks end here, matching their start in onStart. The bookmark is saved
		// before playback is paused.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		if(mBookmark!= null) {
			egpBookmarkSave(mBookmark);
		}
		if(!mIsUserPause && EPlaybackMode.getEnumOf(egpGetPlaybackMode())== EPlaybackMode.E_PM_PLAY){
			egpPause(true);
			if(null!= mAudioTrack)
				mAudioTrack.pause();
			egpPauseRendering(true);
		}
		super.onStop();
		mActivityFsm.SetCurrentState(EActivityState.E_AS_ONSTOP);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mLog.i(mLogTag,"onWindowFocusChanged(): "+hasFocus);
	}
	@Override
	public void onLowMemory() {
		mLog.i(mLogTag, "onLowMemory()");
		super.onLowMemory();
		// mIsSdlInited is true only between the render thread's nativeInit and nativeQuit, so
		// native low-memory handling runs only while SDL is up.
		if (mIsSdlInited == true) {
			nativeLowMemory();
		}
	}

	@Override
	public void onDestroy() {
		mLog.i(mLogTag, "onDestroy()");
		super.onDestroy();

		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed before native playback is torn down and both receivers are released.
		if(mLoadingDialog != null) {
			if(mLoadingDialog.isShowing())
				mLoadingDialog.dismiss();
		}
		__handleDestroy();	
		destroyAd();
		unregisterReceiver(mBroadcastRecv);
		OnHandleBatteryEvent(EBatteryEvent.E_BATTERY_UNREGISTER_EVENT);
		mMyThis = null;
		mActivityFsm.SetCurrentState(EActivityState.E_AS_ONDESTROY);
	}
	private  BroadcastReceiver mBroadcastRecv = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen-off pauses only when the activity is already stopped and the player is
			// playing without a user pause.
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
				mLog.d(mLogTag, "screen off");
				if((EActivityState.E_AS_ONSTOP== mActivityFsm.GetCurrentState())&& 
						(!mIsUserPause)&&
						EPlaybackMode.getEnumOf(SDLActivity.egpGetPlaybackMode())== EPlaybackMode.E_PM_PLAY){
					egpPause(true);
					if(null!= mAudioTrack)
						mAudioTrack.pause();
					egpPauseRendering(true);
				}
			}
			else if(intent.getAction().equals(Intent.ACTION_SHUTDOWN) || 
					intent.getAction().equals("android.intent.action.QUICKBOOT_POWEROFF")){
				// A system shutdown or quick-boot power-off finishes the activity, so onStop and
				// onDestroy run their saving and teardown.
				SDLWifiActivity.this.finish();
			}
		}		
	};

	// stops playback when an external display changes
	private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
		@Override
		public void onDisplayAdded(int displayId) {
		}
	
		@Override
		public void onDisplayChanged(int displayId) {
			
			// Ignored when the SKU does nothing about external displays, or when the built-in
			// display itself changed.
			if(mSkuInstance.getExternalDisplayPolicy()== SkuBase.EXTDISP_DO_NOTHING){
				return ;
			}
			else if(displayId== Display.DEFAULT_DISPLAY){
				return ;
			}
			else {
				Display display = mDisplayManager.getDisplay(displayId);
				// One device model reports a pen display that is not an external screen, so that
				// display is skipped.
				if ((Build.MODEL.compareTo("Lenovo YT3-850F")== 0) &&
					(display.getName().compareTo("Digital Pen off-screen display")== 0)) {
					return;
				}
					
				// Audio is stopped and flushed before egpStop, and then 33272 is sent, which shows
				// the stop dialog only under the stop-if-detected policy.
				if(null!= mAudioTrack)
				{
					mAudioTrack.stop();
					mAudioTrack.flush();
				}
				egpStop();
				SDLActivity.mMyThis.sendCmd(33272);
			}
		}
		
		@Override
		public void onDisplayRemoved(int displayId) {
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that child views do not consume go to the gesture detector built in onCreate.
		return mGestureDetector.onTouchEvent(event);
	}
	@Override
	protected int getExitConfirmMsgId()
	{
		int nExitResId;
		String skuCode= mSkuInstance.getSkuCode();
		// Four SKU codes use a home-press toast message; any other code returns the base class's
		// choice.
		if (skuCode.compareTo("LonelyMountain") == 0 ||
			skuCode.compareTo("Rivendell") == 0 ||
			skuCode.compareTo("Dalaran") == 0 ||
			skuCode.compareTo("Mirkwood") == 0) 
			nExitResId = R.string.pressAgain2HomeToast;
		else
			nExitResId = super.getExitConfirmMsgId();
		return nExitResId;
	}

	private void __handleDestroy() {
		mLog.i(mLogTag, "__handleDestroy()");

		// egpStop is issued before the join, which waits for the render thread to leave
		// egpRunVdoRenderLoop and call nativeQuit; only then is the player closed and quit. An
		// exception from join is logged, and the reference is cleared anyway.
		egpStop();
	    if ( mSDLVdoRenderThread != null ) {
	    	try
	    	{
	    		mSDLVdoRenderThread.join();
	    	}
	    	catch( Exception e ) { 
	    		mLog.d(mLogTag, "Problem stopping vdo thread: " + e); 
	    	}
	    	mSDLVdoRenderThread = null;
	    	mLog.d(mLogTag, "Finished waiting for Vdo thread..(1)");
	    }
		egpClose();
		egpQuit();
	}
	private void __handleNativeExit() {
		mSDLVdoRenderThread = null;
		finish();
	}
	@Override
	protected boolean processMsg(Message msg) {
		// Handles the numeric codes sent by native code and by sendCmd. Handled codes return true;
		// any other code is logged and passed to the base class, whose result is returned.
		switch(msg.what){
		case 32769:
		{
			// arg1 and arg2 go to updateProgress as elapsed time and duration in milliseconds, and
			// the play button is switched to the pause icon on every update.
			if(null!= mGuiUpdateHelper){
				mGuiUpdateHelper.updateProgress(msg.arg1, msg.arg2);
			}
			if(null!= mPlayBtn){
				mPlayBtn.setImageResource(R.drawable.ic_pause);
			}
			break;
		}
		case 32773:
			mLog.i(mLogTag, "msgcode_PLAY_OPEN_COMPLETED");
			
			// bookmark playback begin
			if(mBookmark!= null)
			{
		    	// The bookmark file is used once: playback starts from it, and then it is deleted
		    	// so a later open does not use it again.
		    	File file = new File(mBookmark);
		    	mLog.d(mLogTag, file.getPath()+" exist:"+file.exists());
		    	if(file.exists())
		    	{
					egpBookmarkPlay(file.getPath());
					file.delete();
				}
			}
			// bookmark playback end

			OnHandleBatteryEvent(EBatteryEvent.E_BATTERY_CHANGED_EVENT);
			break;			
		case 32774:
		{
			mLog.i(mLogTag, "DVD region error");
			// Region errors are handled only for a network path; otherwise nothing is shown.
			// Example: arg2 0x0001 gives a change count of 0, so the cannot-change dialog appears.
			if(mServerIP != null)
			{
				// The dialog is chosen by the change count in the bits above the low byte. arg1
				// carries the current region.
				int regionInfo= msg.arg2;
				int changeableTime= regionInfo >> 8;
				if(changeableTime > 0)
					__showRegionChangeDialog(msg.arg1, regionInfo);
				else
					__showCannotChangeRegionDialog();
			}
			break;
		}	
		case 32775:
			mLog.i(mLogTag, "msgcode_DESTROY_ACTIVITY");
			this.finish();				
			break;			
		case 32776:
		{
			mLog.i(mLogTag, "msgcode_CHAPTER_CHANGE");
			break;
		}
		case 32777:
			mLog.i(mLogTag, "msgcode_AUTO_STOP");
			finish();
			break;
		case 32778:
			mLog.i(mLogTag, "msgcode_SERVER_ERROR");
			__showErrDialog(getResources().getString(R.string.serverErrorMsg)+
					getResources().getString(R.string.restartRetryMsg));
			break;
		case 32779:
			mLog.i(mLogTag, "msgcode_READ_ERROR");
			__showErrDialog(getResources().getString(R.string.insertDVDMsg));
			break;
		case 32780:
		{
			mLog.i(mLogTag, "msgcode_VIDEO_PRESENTATION_STARTS");
			// Video is showing, so the loading dialog closes; outside the title domain the panel
			// is also hidden.
			sendCmd(33270, 0/*arg1*/, 0/*arg2*/);
			EDvdDomain eDomain= EDvdDomain.getEnumOf(egpGetPlaybackDomain());
			boolean bForcdHideCtrlPan= eDomain!= EDvdDomain.E_DOM_TITLE;
			if(true== bForcdHideCtrlPan)
				sendCmd(33268, 0/*arg1*/, 0/*arg2*/);
			break;
		}
		case 32781:
			mLog.i(mLogTag, "msgcode_SERVER_LOST");
			__showErrDialog(getResources().getString(R.string.serverErrorMsg)+
							getResources().getString(R.string.restartRetryMsg));
			break;
		case 32782:
			mLog.i(mLogTag, "msgcode_DVD_REGION_ERROR");
			__showErrDialog(getResources().getString(R.string.regionMismatchMsg1)+
					getResources().getString(R.string.cannotChangeRegionMsg2));
			break;
		case 32783:
		{
			mLog.i(mLogTag, "msgcode_DVD_DOMAIN_CHANGE");
			EDvdDomain eDomain= EDvdDomain.getEnumOf(egpGetPlaybackDomain());
			// Outside the two menu domains the remote pad is hidden; a tap in a menu domain in
			// case 33269 is what shows it again.
			if(null!= mRmCtrlPane)
			{
				if(eDomain != EDvdDomain.E_DOM_VMGM && eDomain != EDvdDomain.E_DOM_VTSM)
					mRmCtrlPane.setVisibility(View.INVISIBLE);
			}
			if(mSkuInstance.isCardboardDisplayEnabled())
			{
				// In menu, invalid and stop domains the cardboard view is switched off, and its
				// state and button icon are reset to disabled.
				if((eDomain == EDvdDomain.E_DOM_VMGM) || (eDomain == EDvdDomain.E_DOM_VTSM) ||
				    (eDomain == EDvdDomain.E_DOM_INVALID) || (eDomain == EDvdDomain.E_DOM_STOP))
				{//disable cardboard view
					m_nCardboardPresentType = -1;
					m_nCardboardGlassType = 0;
					egpEnableCardboardView(false, -1, m_fScreenWidthInMeters, m_fScreenHeightInMeters, m_nCardboardGlassType);
					if(null!= mCardboardBtn){
						mCardboardBtn.setImageResource(R.drawable.ic_cardboard_disable);
					}
				}
			}
			break;
		}
		case 33268:
		{
			// A nonzero arg1 refreshes and shows the panel; zero hides it along with the
			// navigation bar.
			mGuiUpdateHelper.updateControlPanel(msg.arg1!= 0);
			break;
		}
		case 33269:
		{
			// A tap whose arg1 and arg2 are passed unchanged to egpSelect and egpActivate. In the
			// title domain with the panel hidden, a successful select is activated and any other
			// tap shows the panel; with the panel showing, the tap hides it.
			EDvdDomain eDomain= EDvdDomain.getEnumOf(egpGetPlaybackDomain());
			boolean bIsTitleDomain= eDomain== EDvdDomain.E_DOM_TITLE;
			if(true== bIsTitleDomain){
				if(null!= mControlPanel){
					if(View.INVISIBLE== mControlPanel.getVisibility()){
						if(egpSelect(msg.arg1, msg.arg2)== 0){
							egpActivate(msg.arg1, msg.arg2);
						}
						else
							sendCmd(33268, 1/*arg1*/, 0/*arg2*/);
					}
					else{
						sendCmd(33268, 0/*arg1*/, 0/*arg2*/);
					}
				}
				break;
			}
			// Outside the title domain the panel is hidden first.
			if(View.INVISIBLE!= mControlPanel.getVisibility()){
				sendCmd(33268, 0/*arg1*/, 0/*arg2*/);
			}
			// In a menu domain a successful select is activated, and a miss toggles the remote
			// pad; in any other domain the not-allowed sign appears.
			if(eDomain== EDvdDomain.E_DOM_VMGM|| eDomain== EDvdDomain.E_DOM_VTSM){				
				if(egpSelect(msg.arg1, msg.arg2)== 0){
					egpActivate(msg.arg1, msg.arg2);
				}
				else{
					if(null!= mRmCtrlPane){
						int nVisibility=	(View.VISIBLE== mRmCtrlPane.getVisibility()?	
								View.INVISIBLE: View.VISIBLE);
						mRmCtrlPane.setVisibility(nVisibility);
					}
				}
				break;
			}
			sendCmd(33274);
			break;
		}
		case 33270:
		{
			// A nonzero arg1 shows the loading dialog, which is created once, reused and cannot be
			// cancelled; zero dismisses it if it is showing.
			if(msg.arg1!= 0){
				if(mLoadingDialog== null){
					mLoadingDialog= new SmiProgressDlg(this);
					mLoadingDialog.setMessage(getResources().getString(R.string.loadingMsg));
					mLoadingDialog.setIndeterminate(true);
					mLoadingDialog.setCancelable(false);
				}
				mLoadingDialog.show();
			}
			else{
				if(mLoadingDialog!= null && mLoadingDialog.isShowing()){
					mLoadingDialog.dismiss();
				}
			}
			break;
		}
		case 33272:
		{
			// The error dialog finishes the activity once it is acknowledged.
			if(mSkuInstance.getExternalDisplayPolicy()== SkuBase.EXTDISP_STOP_IF_DETECTED){
				__showErrDialog(getResources().getString(R.string.stopOnExtDisp));
			}
			break;
		}
		case 33273:
			OnHandleBatteryMesage();
			break;
		case 33274:
		{
			setNowAllowedSignVisible(true);
			break;
		}
		
		default:
			mLog.e(mLogTag, "unknow SDL message "+ msg.what);
			return super.processMsg(msg);			
		}
		return true;
	}
	/**
	 * Every radio button built in code shares white text of size 18.
	 */
	private static RadioButton makeRadioButton(Context ctx){
		
	   	final RadioButton rb = new RadioButton(ctx);		   		    	
	   	rb.setTextColor(Color.WHITE);
	   	rb.setTextSize(18.0f);
	   	return rb;
	}	
	/**
	 * Shows the low-battery warning, whose only button just dismisses it.
	 */
	private synchronized void OnHandleBatteryMesage() {
		mLog.d(mLogTag, "OnHandleBatteryMesage: "+ 
												getResources().getString(R.string.batteryPoor));
		SmiAlertDlg alertDlg = new SmiAlertDlg(this);
		
		alertDlg.setMessage(getResources().getString(R.string.batteryPoor));
		
		DialogInterface.OnClickListener onClickListener=
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		alertDlg.setButton(DialogInterface.BUTTON_POSITIVE, 
											getResources().getString(R.string.yesBtn), onClickListener);
		alertDlg.show();		
	}
	private synchronized void OnHandleBatteryEvent(EBatteryEvent eBatteryEvent){
		// Does nothing when the SKU disallows battery handling. The changed event registers a
		// single receiver and ignores repeats while it exists; the unregister event releases it
		// and does nothing when none is registered.
		if(false== mSkuInstance.allowHandleBattery())
			return;
		switch(eBatteryEvent){
		case E_BATTERY_CHANGED_EVENT:
			if (mBatteryLevelRecv != null) {
				break;
			}
			mBatteryLevelRecv = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED) ) {
						int batteryLevel = intent.getIntExtra("level", -1);
						int batteryScale = intent.getIntExtra("scale", -1);
						// Level over scale gives a fraction. Example: level 29 with scale 100
						// gives 0.29, below 0.3, so 33273 is posted; the flag is set first, so
						// later broadcasts post nothing while it stays set.
						float batteryPercentage = (float)batteryLevel / batteryScale;
						if(batteryPercentage < MIN_BATTERY_LEVEL && !m_bAlreadyPopLowBatteryMessage){
							m_bAlreadyPopLowBatteryMessage = true;
							mMsgHandler.sendEmptyMessage(33273);
							mLog.w(mLogTag, "battery percentage: "+ batteryPercentage);								
						}
						else{
							mLog.d(mLogTag, "battery percentage: "+ batteryPercentage);
						}
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(mBatteryLevelRecv, intentFilter);
			break;
		case E_BATTERY_UNREGISTER_EVENT:
			if (null!= mBatteryLevelRecv) {
				unregisterReceiver(mBatteryLevelRecv);
				mBatteryLevelRecv = null;
				mLog.d(mLogTag, "battery unregister");
			}
			break;
		default:
			break;
		}
	}

	private boolean __onUnhandledMessage(int command, Object param) {
		return false;
	}
	
	/**
	 * Groups the view updates that processMsg triggers for progress and for the buttons of the
	 * control panel.
	 */
	private class __JGuiUpdateHelper {
		private String mElapseTimeString = null;
		private String mDurationTimeString = null;
		
		public void updateProgress(int elapseTime, int duration) {
			int elapseSec= 0;
			int durationSec= 0;

			// The bar moves only for a positive elapsed time and a duration of at least one
			// second, which keeps durationSec above zero; otherwise both labels show 00:00:00.
			// Progress is in thousandths: 90500 ms of 3600000 ms gives 90*1000/3600 = 25, with
			// labels 00:01:30 and 01:00:00.
			if(elapseTime > 0 && duration >= 1000)
			{
				if(mProgressBar != null) {
					
					// elapsed time solid update begin
					elapseSec= elapseTime/1000;
					durationSec= duration/1000;
					int progress= (elapseSec*1000/durationSec);
					mProgressBar.setProgress(progress);
				}
			}
			// elapsed time solid update end
			
			mElapseTimeTextView.setText(__formatTime(mElapseTimeString, elapseSec));
			mDurationTimeTextView.setText(__formatTime(mDurationTimeString, durationSec));			
		}

		public void updateMenuButton(boolean isVisible) {
			if(true== isVisible){
				mMenuBtn.setVisibility(View.VISIBLE);
			}
			else{
				mMenuBtn.setVisibility(View.INVISIBLE);
			}
		}
		public void updateAudioButton(boolean isVisible) {
			if(true== isVisible){
				mAdoSelectBtn.setVisibility(View.VISIBLE);
			}
			else{
				mAdoSelectBtn.setVisibility(View.INVISIBLE);
			}
		}
		public void updateSpicButton(boolean isVisible) {
			if(true== isVisible){
				mSubSelectBtn.setVisibility(View.VISIBLE);
			}
			else{
				mSubSelectBtn.setVisibility(View.INVISIBLE);
			}
		}
		public void updateAngleButton(boolean isVisible) {
			if(true== isVisible){
				mAngleSelectBtn.setVisibility(View.VISIBLE);
			}
			else{
				mAngleSelectBtn.setVisibility(View.INVISIBLE);
			}
		}
		// GUI update for the control panel begin
		public void updateControlPanel(boolean isVisible){
			if(true== isVisible){
				// Button visibility is worked out again from native state on each show: menu when
				// a menu call is allowed, audio when its UOP bit is set and there is more than one
				// stream, subtitles when its bit is set and any stream exists, angle when its bit
				// is set and there is more than one angle.
				boolean bEnable= false;
				//update menu button
				int nAllowCall= egpIsMenuCallAllowed();
				if(nAllowCall> 0){
					mGuiUpdateHelper.updateMenuButton(true);
				}
				else{					
					mGuiUpdateHelper.updateMenuButton(false);
				}
				int nUopStatus= 0;
				JUopStatus GuiUopStatus = new JUopStatus();
				egpGetUopStatus(GuiUopStatus);
				nUopStatus= GuiUopStatus.mUopStatus;
				//update audio button
				JAudioStatus GuiAdoStatus = new JAudioStatus();
				if (((nUopStatus & mAudioChangeUopMask) != 0))
				{
					if (egpGetAudioStatus(GuiAdoStatus) == 0 && GuiAdoStatus.mAudioStreamMax > 1)
						bEnable= true;
				}				
				mGuiUpdateHelper.updateAudioButton(true== bEnable);
				bEnable= false;
				
				//update subtitle button
				JSpicStatus GuiSpicStatus = new JSpicStatus();
				if (((nUopStatus & mSpicChangeUopMask) != 0)) 
				{
					if (egpGetSpicStatus(GuiSpicStatus) == 0 && GuiSpicStatus.mSpicStreamMax > 0)
						bEnable= true;
				}
				mGuiUpdateHelper.updateSpicButton(true== bEnable);
				bEnable= false;
				
				//update angle button
				if (((nUopStatus & mAngleChangeUopMask) != 0))
				{
					JAngleStatus GuiAngleStatus = new JAngleStatus();
					if (egpGetAngleStatus(GuiAngleStatus) == 0 && GuiAngleStatus.mAngleNumMax > 1)
						bEnable= true;
				}
				mGuiUpdateHelper.updateAngleButton(true== bEnable);
				setControlPanelVisible(true);
				unhideNavBar();
			} else {
				setControlPanelVisible(false);
				hideNavBar();
			}
		}
		// GUI update for the control panel end
		private  String __formatTime(String prefix, long time) {
			time = (int)time;
			// Splits seconds into hours, minutes and seconds and builds hh:mm:ss with two-digit
			// padding; 100 hours or more print in full. Example: 3725 gives hours 1, minutes
			// 125/60 = 2 and seconds 5, so 01:02:05.
			int seconds = (int)(time % 60);
			int minutes = (int)((time % 3600) / 60);
			int hours   = (int)(time / 3600);

			if (minutes < 10) {
				prefix = "0" + minutes;
			} else {
				prefix = "" + minutes;
			}

			if (hours < 10) {
				prefix = "0" + hours + ":" + prefix;
			} else {
				prefix = hours + ":" + prefix;
			}

			if (seconds < 10) {
				prefix = prefix + ":0" + seconds;
			} else {
				prefix = prefix + ":" + seconds;
			}

			return prefix;
		}
	}
	
	private String getDiscid() {
		int[] result= {0};
		// Points the CSS layer at mServerIP and asks it for the disc id bytes, which are decoded
		// with the platform default charset. The result is null when no bytes come back, and the
		// play button treats that as a different disc.
		SDLActivity.cssMakeRemoteCss(mServerIP);		
		byte bytes[] = SDLActivity.cssQueryDiscID(result);	
		String discid= null;
		if (bytes != null) {
			discid = new String(bytes, 0, bytes.length);
		}
		return discid;
	}
		
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	}
		
	/**
	 * Drives native video from surface events: a size change starts the render thread and the
	 * opening of the disc, and destruction is reported to native code.
	 */
	private class __JSurfaceHolderCallbackImpl implements SurfaceHolder.Callback {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mLog.d(mLogTag, "surfaceCreated()");
			
			holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mLog.d(mLogTag, "surfaceDestroyed()");
			
			onNativeSurfaceDestroyed();
		}
		// probes the candidate webdav roots in parallel and returns the first available one
		private String GetWebdavServerURL(){
			// The three probes start together but are joined in list order, so the result is the
			// first available entry in that order, not the first to answer. The cdrom path comes
			// first, then the lower-case and the upper-case IFO paths, which share one base URL.
			// If none is available, the plain /webdav root is returned.
			if(mServerIP == null)
				return null;
			final String scheme = "http://";
			final String sRootURL = scheme + mServerIP;

			final class QueryURLThread extends Thread
			{
				public boolean m_bIsAvailable = false;
				public String m_URL = null;
				public String m_File = null;
				
				public QueryURLThread(String sInURL, String sFile)
				{
					m_URL = sInURL;
					m_File = sFile;
				}
				
				public void run() 
				{
					// With a null file the URL itself is probed; otherwise the file is appended
					// only for the probe, and m_URL keeps the base that is returned.
					m_bIsAvailable = JWebdavFileImpl.probeExist(m_File==null? m_URL : m_URL+m_File, Integer.parseInt(SDLActivity.mMyThis.mSkuInstance.getWebSvrPortNum()));
				}
			}
				
			QueryURLThread thread1 = new QueryURLThread(sRootURL + "/cdrom-0", null);
			QueryURLThread thread2 = new QueryURLThread(sRootURL + "/webdav/Disk", "/video_ts/video_ts.ifo");
			QueryURLThread thread3 = new QueryURLThread(sRootURL + "/webdav/Disk", "/VIDEO_TS/VIDEO_TS.IFO");
			QueryURLThread[] threads = {thread1, thread2, thread3};
			
			for (QueryURLThread t : threads)
				t.start();
			for (QueryURLThread t : threads) {
				try {
					t.join();
					if (t.m_bIsAvailable == true){
						return t.m_URL;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return sRootURL + "/webdav";
		}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			mLog.d(mLogTag, "surfaceChanged()");
			
			// Used for any format without its own value below; the value is passed unchanged to
			// onNativeResize.
			int sdl_format= 0x15151002;
			switch (format) {
			case PixelFormat.A_8:
				mLog.v(mLogTag, "pixel format A_8");
				break;
			case PixelFormat.LA_88:
				mLog.v(mLogTag, "pixel format LA_88");
				break;
			case PixelFormat.L_8:
				mLog.v(mLogTag, "pixel format L_8");
				break;
			case PixelFormat.RGBA_4444:
				mLog.v(mLogTag, "pixel format RGBA_4444");
				sdl_format = 0x15421002;
				break;
			case PixelFormat.RGBA_5551:
				mLog.v(mLogTag, "pixel format RGBA_5551");
				sdl_format = 0x15441002;
				break;
			case PixelFormat.RGBA_8888:
				mLog.v(mLogTag, "pixel format RGBA_8888");
				sdl_format = 0x16462004;
				break;
			case PixelFormat.RGBX_8888:
				mLog.v(mLogTag, "pixel format RGBX_8888");
				sdl_format = 0x16261804;
				break;
			case PixelFormat.RGB_332:
				mLog.v(mLogTag, "pixel format RGB_332");
				sdl_format = 0x14110801;
				break;
			case PixelFormat.RGB_565:
				mLog.v(mLogTag, "pixel format RGB_565");
				break;
			case PixelFormat.RGB_888:
				mLog.v(mLogTag, "pixel format RGB_888");
				sdl_format = 0x16161804;
				break;
			default:
				mLog.v(mLogTag, "pixel format unknown " + format);
				break;
			}
			
			// stop playback while an external display is connected
			if ((SDLActivity.mMyThis.mDisplayManager != null) && (mSkuInstance.getExternalDisplayPolicy() == SkuBase.EXTDISP_STOP_IF_DETECTED))
			{				
				// A display counts as external when there are more displays than the built-in one,
				// or more than two on one model that reports an extra display; playback is then
				// stopped before the native side is resized or started.
				Display[] displays = SDLActivity.mMyThis.mDisplayManager.getDisplays();
				int nConnectedExternalDisplays = 0;
				if (Build.MODEL.compareTo("Lenovo YT3-850F") == 0)
					nConnectedExternalDisplays = (displays.length > 2)? 1 : 0;
				else
					nConnectedExternalDisplays = (displays.length > 1)? 1 : 0;
				if (nConnectedExternalDisplays == 1) {
					if(null!= mAudioTrack)
					{
						mAudioTrack.stop();
						mAudioTrack.flush();
					}
					egpStop();
					SDLActivity.mMyThis.sendCmd(33272);
					return ;
				}
			}
			
			// Once onDestroy has cleared mMyThis, no native call is made.
			if(SDLActivity.mMyThis == null) 
				return;
			onNativeResize(width, height, sdl_format);
			mLog.v(mLogTag, "Window size:" + width + "x" + height);
			onNativeSurfaceChanged();
			egpResetVdoWindow();
			// When the state before the most recent one was onRestart, the method returns after
			// the resize without starting threads or opening the disc.
			if(mActivityFsm.Get2ndRecentState()== EActivityState.E_AS_ONRESTART)
				return;
			// Only one render thread exists at a time. It wraps egpRunVdoRenderLoop in nativeInit
			// and nativeQuit and keeps mIsSdlInited in step with them.
			if(mSDLVdoRenderThread== null){
				mSDLVdoRenderThread = new Thread(new Runnable() {
					@Override
					public void run() {
						mLog.i(mLogTag, "SDL Init");

						nativeInit();
						if(SDLActivity.mMyThis!= null){
							SDLActivity.mMyThis.mIsSdlInited= true;							
						}

						mLog.i(mLogTag, "start vdo render");
						egpRunVdoRenderLoop();
						mLog.i(mLogTag, "vdo render terminated");

						nativeQuit();
						if(SDLActivity.mMyThis!= null){
							SDLActivity.mMyThis.mIsSdlInited= false;
						}
						mLog.i(mLogTag, "SDL Quit");
					}
				}, "VdoRThread");
				mSDLVdoRenderThread.start();
			
				// The URL is chosen on this thread before the open thread starts. With a server
				// address the probes decide; without one, an SSID that does not contain webdav in
				// any case falls back to a fixed address.
				String sURL = null;
				if(mServerIP != null){
					sURL = GetWebdavServerURL();
				}
				else{
					final String sSSID= Env.getWifiSSID(getApplicationContext());
					if(sSSID== null|| sSSID.toLowerCase(Locale.US).indexOf("webdav")== -1){
				 		sURL = "http://10.38.10.140/webdav";
					}else{
						sURL = GetWebdavServerURL();
					}
				}
				mLog.i(mLogTag, "sURL="+ sURL);
				final String url= sURL;
				// Opening runs on its own thread behind the loading dialog, which the
				// video-presentation message dismisses later.
				new Thread(new Runnable(){
					public void run(){
						sendCmd(33270, 1/*arg1*/, 0/*arg2*/);
						egpInit();
						egpOpen(url);
					}
				}).start();
			}
			else
				mLog.e(mLogTag, "VdoRThread create error");

		}
	}
	// drags the virtual remote control pane around the screen
	private class RemoteCtrlOnTouchListenerImpl implements View.OnTouchListener {
		/**
		 * Raw screen position of the last touch, or -1 when no drag is under way; moves are
		 * ignored until a down event has set it.
		 */
		private float downEventXPos = -1.0f;
		private float downEventYPos = -1.0f;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_DOWN) {
				downEventXPos = event.getRawX();
				downEventYPos = event.getRawY();
				Log.d(mLogTag, "downEvent X:" + downEventXPos);
				Log.e(mLogTag, "downEvent Y:" + downEventYPos);
				return true;
			}
			if (action == MotionEvent.ACTION_UP) {
				downEventXPos = -1.0f;
				downEventYPos = -1.0f;
				return false;
			}
			if (action == MotionEvent.ACTION_MOVE) {
				if (downEventXPos >= 0.0f && downEventYPos >= 0.0f) {
					float rawX = event.getRawX();
					float rawY = event.getRawY();
					Log.e(mLogTag, "RemotePane (" + mRmCtrlPane.getX() + ", " + mRmCtrlPane.getY() + ")");
					Log.e(mLogTag, "down X:" + downEventXPos + ", move X:" + rawX);
					Log.e(mLogTag, "down Y:" + downEventYPos + ", move Y:" + rawY);
					// The pad moves by the finger's delta since the last event. Example: pad at
					// (100, 200) with the finger going from (300, 400) to (310, 395) gives (110,
					// 195). A move that would put an edge outside the full display is dropped, but
					// the last position still advances.
					float newX = mRmCtrlPane.getX() + (rawX - downEventXPos);
					float newY = mRmCtrlPane.getY() + (rawY - downEventYPos);
					downEventXPos = rawX;
					downEventYPos = rawY;
					int width = mRmCtrlPane.getWidth();
					int height = mRmCtrlPane.getHeight();
					if (newX >= 0.0f && newY >= 0.0f && width + newX <= mDispSizeIncludeNavBar.x
							&& height + newY <= mDispSizeIncludeNavBar.y) {
						mRmCtrlPane.setX(newX);
						mRmCtrlPane.setY(newY);
					}
				}
				return true;
			}
			return false;
		}
	}
	// remote control buttons: a tap triggers the button, a drag moves the pane
	private class RemoteCtrlBtnOnTouchListenerImpl implements View.OnTouchListener {
		/**
		 * The start values keep where the finger went down, while the plain values follow it, so
		 * on release their difference is the total drag.
		 */
		private float downEventXPos = -1.0f;
		private float downEventYPos = -1.0f;
		private float downEventXPosStart = -1.0f;
		private float downEventYPosStart = -1.0f;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_DOWN) {
				downEventXPosStart = downEventXPos = event.getRawX();
				downEventYPosStart = downEventYPos = event.getRawY();
				Log.d(mLogTag, "downEvent X:" + downEventXPos);
				Log.e(mLogTag, "downEvent Y:" + downEventYPos);
				return true;
			}
			if (action == MotionEvent.ACTION_UP) {
				// A release within 3 pixels of the down point on both axes counts as a tap and
				// sends that button's native navigation call; anything larger only moved the pad.
				// Example: down at (200, 300) and last move at (202, 299) is a tap, while (206,
				// 300) is not.
				if (Math.abs(downEventXPos - downEventXPosStart) <= 3.0f
						&& Math.abs(downEventYPos - downEventYPosStart) <= 3.0f) {
					int id = view.getId();
					if (id == R.id.rmctrlBtnOK) {
						Log.e(mLogTag, "rmctrlBtnOK");
						SDLActivity.egpButtonActivate();
					} else if (id == R.id.rmctrlBtnUp) {
						Log.e(mLogTag, "rmctrlBtnUp");
						SDLActivity.egpUpperButtonSelect();
					} else if (id == R.id.rmctrlBtnDown) {
						Log.e(mLogTag, "rmctrlBtnDown");
						SDLActivity.egpLowerButtonSelect();
					} else if (id == R.id.rmctrlBtnLeft) {
						Log.e(mLogTag, "rmctrlBtnLeft");
						SDLActivity.egpLeftButtonSelect();
					} else if (id == R.id.rmctrlBtnRight) {
						Log.e(mLogTag, "rmctrlBtnRight");
						SDLActivity.egpRightButtonSelect();
					}
				}
				downEventXPos = -1.0f;
				downEventXPosStart = -1.0f;
				downEventYPos = -1.0f;
				downEventYPosStart = -1.0f;
				return true;
			}
			if (action == MotionEvent.ACTION_MOVE) {
				if (downEventXPos >= 0.0f && downEventYPos >= 0.0f) {
					float rawX = event.getRawX();
					float rawY = event.getRawY();
					Log.e(mLogTag, "RemotePane (" + mRmCtrlPane.getX() + ", " + mRmCtrlPane.getY() + ")");
					Log.e(mLogTag, "down X:" + downEventXPos + ", move X:" + rawX);
					Log.e(mLogTag, "down Y:" + downEventYPos + ", move Y:" + rawY);
					// Same drag step as the pad's own listener, so dragging from a button moves
					// the whole pad.
					float newX = mRmCtrlPane.getX() + (rawX - downEventXPos);
					float newY = mRmCtrlPane.getY() + (rawY - downEventYPos);
					downEventXPos = rawX;
					downEventYPos = rawY;
					int width = mRmCtrlPane.getWidth();
					int height = mRmCtrlPane.getHeight();
					if (newX >= 0.0f && newY >= 0.0f && width + newX <= mDispSizeIncludeNavBar.x
							&& height + newY <= mDispSizeIncludeNavBar.y) {
						mRmCtrlPane.setX(newX);
						mRmCtrlPane.setY(newY);
					}
				}
				return true;
			}
			return false;
		}
	}
	private class __JSeekBarChangeListenerImpl implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The seek runs on a new thread behind the loading dialog, with the SeekBar progress
			// passed to egpTimeSeek. On failure the dialog closes and the not-allowed sign shows;
			// on success after a pause, old audio is flushed, the user pause is cleared and
			// rendering and audio resume.
			setControlPanelVisible(true);			
			unhideNavBar();
			
			// Mode is read before the seek, so the thread knows whether playback was paused when
			// the user let go.
			final int t_nPlaybackMode= egpGetPlaybackMode();
		    sendCmd(33270, 1, 0);
			final long t_lCurrentPosition= seekBar.getProgress();
			new Thread(new Runnable(){
				public void run(){
					int nErrCode= egpTimeSeek(t_lCurrentPosition);
			    	if(nErrCode< 0){
			            sendCmd(33270, 0, 0);
			            sendCmd(33274);
					}
					else{
						if(EPlaybackMode.getEnumOf(t_nPlaybackMode)== EPlaybackMode.E_PM_PAUSE){
							mAudioTrack.flush();
							mIsUserPause= false;
							egpPauseRendering(false);
							mAudioTrack.play();
						}
					}
				}
			}).start();
		}		
	}
	private class PlayCtrlBtnOnClickListenerImpl implements View.OnClickListener{
		/**
		 * Each change listener calls the native change for the checked id, shows the not-allowed
		 * sign when the call returns a negative value, and then dismisses its dialog.
		 */
		private class JAudioChangeRadioGroupOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
			private SmiScrollAlertDlg mAudioScrolAlertDlg = null;
			JAudioChangeRadioGroupOnCheckedChangeListener(SmiScrollAlertDlg audioScrolAlertDlg){
				mAudioScrolAlertDlg= audioScrolAlertDlg;
			}
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(egpAudioStreamChange(checkedId) < 0) {
					sendCmd(33274);
				}
				mAudioScrolAlertDlg.dismiss();
			}	
		}
		private class JSpicChangeRadioGroupOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
			private SmiScrollAlertDlg mSpicScrolAlertDlg = null;
			private JSpicStatus mSpicStat= null;
			JSpicChangeRadioGroupOnCheckedChangeListener(JSpicStatus spicStatus, SmiScrollAlertDlg spicScrolAlertDlg){
				mSpicStat= spicStatus;
				mSpicScrolAlertDlg= spicScrolAlertDlg;
			}
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The extra button whose id equals the language count means subtitles off and is
				// sent as DISABLED_SPIC_SID with 0; any other id is a stream index sent with 1.
				if(mSpicStat.mLangInfo.length== checkedId){
					if(egpSpicStreamChange(DISABLED_SPIC_SID, 0) < 0) {
						sendCmd(33274);
					}
				}
				else{
					if(egpSpicStreamChange(checkedId, 1) < 0) {
						sendCmd(33274);
					}
				}				
				mSpicScrolAlertDlg.dismiss();
			}
		}
		private class JAngleChangeRadioGroupOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
			private SmiScrollAlertDlg mAngleScrolAlertDlg = null;
			JAngleChangeRadioGroupOnCheckedChangeListener(SmiScrollAlertDlg angleScrolAlertDlg){
				mAngleScrolAlertDlg= angleScrolAlertDlg;
			}
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(egpAngleChange(checkedId) < 0)
				{
					sendCmd(33274);
				}
				mAngleScrolAlertDlg.dismiss();
			}	
		}
		@Override
		public void onClick(View v) {
			int nViewId= v.getId();
			if(nViewId== R.id.menuBtn)
			{
				setControlPanelVisible(true);
				unhideNavBar();

				// Menu calls are made only in play or pause mode, on a new thread. Success flushes
				// audio and shows the loading dialog, and a paused player has rendering and audio
				// resumed; failure shows the not-allowed sign.
				final EPlaybackMode ePbMode= EPlaybackMode.getEnumOf(egpGetPlaybackMode());
				if(ePbMode== EPlaybackMode.E_PM_PAUSE || ePbMode== EPlaybackMode.E_PM_PLAY){					
					new Thread(new Runnable(){
						public void run(){
							int nErrCode= egpMenuCall();
							if(nErrCode== 0){
								if(null!= mAudioTrack)
									mAudioTrack.flush();
								sendCmd(33270, 1/*arg1*/, 0/*arg2*/);
								if(ePbMode== EPlaybackMode.E_PM_PAUSE){									
									mIsUserPause= false;
									egpPauseRendering(false);
									if(null!= mAudioTrack)
										mAudioTrack.play();
								}
							}
							else{
								sendCmd(33274);
							}
						}
					}).start();
				}
			}
			else if(nViewId== R.id.cardboardBtn)
			{
				setControlPanelVisible(true);
				unhideNavBar();
				final ImageView cardboardBtn = (ImageView) v;
				final SmiScrollAlertDlg cardboardSelectScrollAlertDlg = new SmiScrollAlertDlg(SDLWifiActivity.this);
				LayoutInflater inflater = LayoutInflater.from(SDLWifiActivity.this);
				View optionsMenu = inflater.inflate(R.layout.cardboard_option, null);
				SmiScrollView cardboardSelectScrollView = new SmiScrollView(SDLWifiActivity.this);
				cardboardSelectScrollView.addView(optionsMenu);
				cardboardSelectScrollAlertDlg.setView(cardboardSelectScrollView);
				RadioGroup rg = (RadioGroup)optionsMenu.findViewById(R.id.displaySizeType);
				final RadioButton[] rdoBtnArray= new RadioButton[]{
						(RadioButton)optionsMenu.findViewById(R.id.cardboardRdoBtnDisable),
						(RadioButton)optionsMenu.findViewById(R.id.cardboardRdoBtn4_5Inch), 
						(RadioButton)optionsMenu.findViewById(R.id.cardboardRdoBtn5_0Inch), 
						(RadioButton)optionsMenu.findViewById(R.id.cardboardRdoBtn5_5Inch)};

				// Width limits are in metres: above 0.105 the 4.5-inch option is disabled, and
				// above 0.115 the 5-inch one as well. Example: 2560 pixels at 400 dpi gives 0.16
				// m, which disables both.
				if(m_fScreenWidthInMeters > 0.105) //screen too wide for the 4.5 inch option
				{
					rdoBtnArray[1].setTextColor(Color.GRAY);
					rdoBtnArray[1].setEnabled(false);
				}
				if(m_fScreenWidthInMeters > 0.115) //screen too wide for the 5 inch option
				{
					rdoBtnArray[2].setTextColor(Color.GRAY);
					rdoBtnArray[2].setEnabled(false);
				}
				// Checks the current glass type, which indexes rdoBtnArray directly.
				rdoBtnArray[m_nCardboardGlassType].setChecked(true);
				rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
					private int findCheckedBtnIndex(int checkedId)
					{
						int nChecked= 0;
						// Maps the checked view id back to its position in rdoBtnArray, or -1 for
						// any other id, which the listener ignores.
						while(nChecked< rdoBtnArray.length && rdoBtnArray[nChecked].getId()!= checkedId){
							++nChecked;
						}
						if(nChecked>= rdoBtnArray.length)
							return -1;
						else
							return nChecked;
					}
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						int nChecked = findCheckedBtnIndex(checkedId);
						if(nChecked< 0)
							return;
						if(nChecked== 0)//disable cardboard view
						{
							m_nCardboardPresentType = -1;
							m_nCardboardGlassType = 0;
							egpEnableCardboardView(false, -1, m_fScreenWidthInMeters, m_fScreenHeightInMeters, m_nCardboardGlassType);
						}
						else
						{
							// A glass size keeps the earlier distortion choice: present type 1
							// when correction was enabled, otherwise 0.
							if(m_bEnableDistoCorrection) 
								m_nCardboardPresentType = 1;
							else 
								m_nCardboardPresentType = 0;
							m_nCardboardGlassType = nChecked;
							egpEnableCardboardView(true, m_nCardboardPresentType, m_fScreenWidthInMeters, m_fScreenHeightInMeters, m_nCardboardGlassType);
						}
						if(m_nCardboardPresentType == 1)
							cardboardBtn.setImageResource(R.drawable.ic_cardboard_enable1);
						else if(m_nCardboardPresentType == 0)
							cardboardBtn.setImageResource(R.drawable.ic_cardboard_enable0);
						else
							cardboardBtn.setImageResource(R.drawable.ic_cardboard_disable);
						cardboardSelectScrollAlertDlg.dismiss();
					}
				});

				RadioButton radioButton= (RadioButton)optionsMenu.findViewById(R.id.cardboardRdoBtnCorrectDistortion);
				// Correction can be toggled only while a cardboard view is on; with the view off,
				// the option is greyed out and disabled.
				if(m_nCardboardPresentType == -1)//disable
				{
					radioButton.setTextColor(Color.GRAY);
					radioButton.setEnabled(false);
				}
				else
				{
					radioButton.setEnabled(true);
					if(m_nCardboardPresentType == 1)
						radioButton.setChecked(true);
					else
						radioButton.setChecked(false);
				}
				radioButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Flips between plain (0) and corrected (1) presentation and stores the
						// choice in m_bEnableDistoCorrection, so later glass changes keep it.
						if(m_nCardboardPresentType == 0)
							m_nCardboardPresentType = 1;
						else if(m_nCardboardPresentType == 1)
							m_nCardboardPresentType = 0;
						if(m_nCardboardPresentType == 1)
						{
							m_bEnableDistoCorrection = true;
							egpEnableCardboardView(true, 1, m_fScreenWidthInMeters, m_fScreenHeightInMeters, m_nCardboardGlassType);
						}
						else
						{
							m_bEnableDistoCorrection = false;
							egpEnableCardboardView(true, 0, m_fScreenWidthInMeters, m_fScreenHeightInMeters, m_nCardboardGlassType);
						}
						if(m_nCardboardPresentType == 1)
							cardboardBtn.setImageResource(R.drawable.ic_cardboard_enable1);
						else if(m_nCardboardPresentType == 0)
							cardboardBtn.setImageResource(R.drawable.ic_cardboard_enable0);
						else
							cardboardBtn.setImageResource(R.drawable.ic_cardboard_disable);
						cardboardSelectScrollAlertDlg.dismiss();
					}
				});
				cardboardSelectScrollAlertDlg.setTitle(R.string.cardboardDialogTitle);
				cardboardSelectScrollAlertDlg.setCancelable(true);				
				cardboardSelectScrollAlertDlg.setCanceledOnTouchOutside(true);
				cardboardSelectScrollAlertDlg.show();
			}
			else if(nViewId== R.id.playBtn)
			{
				setControlPanelVisible(true);
				unhideNavBar();
				
				// Play/pause acts only in play or pause mode.
				EPlaybackMode ePbMode= EPlaybackMode.getEnumOf(egpGetPlaybackMode());
				if(ePbMode!= EPlaybackMode.E_PM_PAUSE&& ePbMode!= EPlaybackMode.E_PM_PLAY){
					return;
				}
				// getAndSet lets only the first of overlapping clicks through. Every branch below
				// clears the flag, either at once on failure or in the delayed check.
				boolean isDoing= mIsDoingPlayPause.getAndSet(true);
				if(false== isDoing){
					if(ePbMode== EPlaybackMode.E_PM_PLAY){
						// After a successful pause request, audio and rendering pause at once, and
						// 200 ms later the mode is checked. If it is not paused, rendering and
						// audio resume; the icon and mIsUserPause change only when the player
						// confirms the pause.
						int chkPause= egpPause(true);
						if(chkPause== 0){
							mAudioTrack.pause();
							egpPauseRendering(true);
							mMsgHandler.postDelayed(new Runnable(){
								public void run(){
									if(EPlaybackMode.getEnumOf(egpGetPlaybackMode())== EPlaybackMode.E_PM_PAUSE){
										mPlayBtn.setImageResource(R.drawable.ic_play);
										mIsUserPause=true;
									}
									else{
										egpPauseRendering(false);
										mAudioTrack.play();
									}
									mIsDoingPlayPause.set(false);
								}
							}, 200);
						}
						else{
							sendCmd(33274);
							mIsDoingPlayPause.set(false);
						}
					}
					else{
						// a different disc means the original one was removed
						String __discId= getDiscid();
						// Before resuming, the disc id is read again. A null on either side, or a
						// mismatch, stops playback, sets mIsForceSkipEvents and sends the
						// read-error message, which shows the insert-disc dialog.
						if(mDiscId== null|| __discId== null|| mDiscId.compareTo(__discId)!= 0)
						{
							egpStop();
							mIsForceSkipEvents= true;
							mIsUserPause= false;							
							mMyThis.sendCmd(32779);
							mIsDoingPlayPause.set(false);
						}						
						else{
							// Resuming mirrors pausing: rendering and audio start first, and the
							// 200 ms check undoes them if the player did not reach play mode.
							int chkPlay= egpPause(false);
							if(chkPlay== 0){
								egpPauseRendering(false);
								mAudioTrack.play();
								mMsgHandler.postDelayed(new Runnable(){
									public void run(){
										if(EPlaybackMode.getEnumOf(egpGetPlaybackMode())== EPlaybackMode.E_PM_PLAY){
											mPlayBtn.setImageResource(R.drawable.ic_pause);
											mIsUserPause=false;
										}
										else{
											mAudioTrack.pause();
											egpPauseRendering(true);
										}
										mIsDoingPlayPause.set(false);
									}
								}, 200);
							}
							else{
								sendCmd(33274);
								mIsDoingPlayPause.set(false);
							}
						}
					}
				}
			}
			else if((nViewId== R.id.fwdJumpBtn) || (nViewId== R.id.bwdJumpBtn)){
				setControlPanelVisible(true);
				unhideNavBar();
				
				// The jump target is the current elapsed time plus or minus the SKU gap in
				// seconds, clamped to 0..total duration. Example: at 5000 ms a 10-second backward
				// gap gives -5000, clamped to 0. A target equal to the current time, such as a
				// backward jump at 0, sends no seek.
				final int nPbMode= egpGetPlaybackMode();
				JTimeCode GuiTimeCode= new JTimeCode();
				long destTime = 0;
				if(egpGetTimeCode(GuiTimeCode)== 0){
					destTime = GuiTimeCode.mElapseTime;
					if(nViewId== R.id.fwdJumpBtn){
						int nTimeGapInSec= mSkuInstance.getForwardJumpTimeGap();
						if(nTimeGapInSec> 0){
							destTime+= (nTimeGapInSec * 1000);
							if(destTime> GuiTimeCode.mTotalDuration)
								destTime= GuiTimeCode.mTotalDuration;
						}
					}
					else{
						int nTimeGapInSec= mSkuInstance.getBackwardJumpTimeGap();
						if(nTimeGapInSec> 0){
							destTime-= (nTimeGapInSec * 1000);
							if(destTime< 0)
								destTime= 0L;
						}
					}
					if(destTime!= GuiTimeCode.mElapseTime){
						sendCmd(33270, 1, 0);
						final long destTimeTmp= destTime;
						new Thread(new Runnable(){
							public void run(){
								// Same after-seek handling as the seek bar, but through
								// egpTimeSeek2 with the target in milliseconds.
								int nErrCode= egpTimeSeek2(destTimeTmp);
						    	if(nErrCode< 0){
						            sendCmd(33270, 0, 0);
						            sendCmd(33274);
								}
								else{
									if(EPlaybackMode.getEnumOf(nPbMode)== EPlaybackMode.E_PM_PAUSE){
										mAudioTrack.flush();
										mIsUserPause= false;
										egpPauseRendering(false);
										mAudioTrack.play();
									}
								}
							}
						}).start();
					}
				}
				else{
					sendCmd(33274);
				}
			}
			else if(nViewId== R.id.prevBtn || nViewId== R.id.nextBtn){
				setControlPanelVisible(true);
				unhideNavBar();
				
				final EPlaybackMode ePbMode= EPlaybackMode.getEnumOf(egpGetPlaybackMode());
				// The chapter skip runs on this thread. On success it shows the loading dialog
				// and, when paused, flushes audio and resumes rendering and audio, like the seeks.
				if(ePbMode== EPlaybackMode.E_PM_PLAY|| ePbMode== EPlaybackMode.E_PM_PAUSE){
					int nErrCode= 0;
					if(R.id.prevBtn== v.getId())
						nErrCode= egpPrevChapter();
					else
						nErrCode= egpNextChapter();
					if(nErrCode== 0){
						sendCmd(33270, 1/*arg1*/, 0/*arg2*/);
						if(ePbMode== EPlaybackMode.E_PM_PAUSE){
							mAudioTrack.flush();
							mIsUserPause= false;
							egpPauseRendering(false);
							mAudioTrack.play();
						}
					}
					else{
						sendCmd(33274);
					}
				}
			}
			else if(nViewId== R.id.adoBtn){	
				setControlPanelVisible(true);
				unhideNavBar();
				
				JAudioStatus GuiAudioStat = new JAudioStatus();
				// The audio dialog is offered only when the status is read successfully and
				// carries language info.
				if(egpGetAudioStatus(GuiAudioStat)== 0){
					if(GuiAudioStat.mLangInfo!= null){
						final SmiScrollAlertDlg adoScrolAlertDlg= new SmiScrollAlertDlg(SDLWifiActivity.this);
						make_AdoRadioGroup(GuiAudioStat, adoScrolAlertDlg.addScrollableRadioGroup()).
							setOnCheckedChangeListener(new JAudioChangeRadioGroupOnCheckedChangeListener(adoScrolAlertDlg));
						
						adoScrolAlertDlg.setTitle(R.string.audioDialogTitle);
						adoScrolAlertDlg.setCancelable(true);				
						adoScrolAlertDlg.setCanceledOnTouchOutside(true);
						adoScrolAlertDlg.show();
					}
				}
			}
			else if(nViewId == R.id.spicBtn){
				setControlPanelVisible(true);
				unhideNavBar();

				final JSpicStatus gpiSpicStat= new JSpicStatus();
				if(egpGetSpicStatus(gpiSpicStat)== 0 && gpiSpicStat.mLangInfo != null){
					final SmiScrollAlertDlg spicScrolAlertDlg= 
							new SmiScrollAlertDlg(SDLWifiActivity.this);
					make_SpicRadioGroup(gpiSpicStat, spicScrolAlertDlg.addScrollableRadioGroup()).
							setOnCheckedChangeListener(new JSpicChangeRadioGroupOnCheckedChangeListener(gpiSpicStat, spicScrolAlertDlg));
					
					spicScrolAlertDlg.setTitle(R.string.subtitleDialogTitle);
					spicScrolAlertDlg.setCancelable(true);
					spicScrolAlertDlg.setCanceledOnTouchOutside(true);
					spicScrolAlertDlg.show();
				}
			}
			else if(nViewId== R.id.angleBtn)
			{				
				setControlPanelVisible(true);
				unhideNavBar();
				
				JAngleStatus GuiAngleStatus= new JAngleStatus();
				// The angle dialog needs at least one angle.
				if (egpGetAngleStatus(GuiAngleStatus)== 0 && GuiAngleStatus.mAngleNumMax > 0) {
						final SmiScrollAlertDlg angleScrolAlertDlg= new SmiScrollAlertDlg(SDLWifiActivity.this);
						SDLWifiActivity.this.make_AngleRadioGroup(GuiAngleStatus, angleScrolAlertDlg.addScrollableRadioGroup())
							.setOnCheckedChangeListener(new JAngleChangeRadioGroupOnCheckedChangeListener(angleScrolAlertDlg));
						
						angleScrolAlertDlg.setTitle(R.string.angleDialogTitle);
						angleScrolAlertDlg.setCancelable(true);				
						angleScrolAlertDlg.setCanceledOnTouchOutside(true);
						angleScrolAlertDlg.show();
				}
			}
		}		
	}
	private RadioGroup make_AngleRadioGroup(final JAngleStatus GuiAngleStatus,
			RadioGroup radioGroup){
    	RadioButton radioButton= null;
		// Radio ids are the angle numbers themselves, starting at 1, so the checked id can go
		// straight to egpAngleChange.
		for (int i = 1; i <= GuiAngleStatus.mAngleNumMax; ++i) {
			radioButton= makeRadioButton(SDLWifiActivity.this);
			radioButton.setId(i);
			radioButton.setText(getResources().getString(R.string.angleNumberMsg) + i);

			if (GuiAngleStatus.mCurrentAngleNum == i) {
				radioButton.setChecked(true);
			}
			radioGroup.addView(radioButton);
		}
		return radioGroup;
	}
	private RadioGroup make_AdoRadioGroup(final JAudioStatus GuiAudioStat,
			RadioGroup radioGroup){
		int nLangInfoTmp = 0;
		byte[] langInfo = new byte[4];
		RadioButton radioButton= null;
		// Each mLangInfo entry packs four bytes, lowest first. An entry whose top byte is 0 is
		// skipped, and the button id is the entry index, so ids can have gaps.
		for (int i = 0; i < GuiAudioStat.mLangInfo.length; ++i) 
		{
			nLangInfoTmp = GuiAudioStat.mLangInfo[i];
			langInfo[0] = (byte)(nLangInfoTmp&0xFF);
			langInfo[1] = (byte)((nLangInfoTmp>>8)&0xFF);
			langInfo[2] = (byte)((nLangInfoTmp>>16)&0xFF);
			langInfo[3] = (byte)((nLangInfoTmp>>24)&0xFF);
			if (langInfo[3] == 0) continue;

			radioButton= makeRadioButton(SDLWifiActivity.this);
			radioButton.setId(i);

			// Two leading letters are read as a language code and shown as a language name, in
			// Japanese when the default locale is Japan or Japanese and in English otherwise.
			// Example: low bytes 'j' and 'a' give new Locale("ja"). Other entries are labelled by
			// track number counted from 1.
			if (langInfo[0] != (byte)0xFF && Character.isLetter(langInfo[0]) &&
					Character.isLetter(langInfo[1])) 
			{
				String str = null;
				try {
					str = new String(langInfo, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				Locale defaultLocale = Locale.getDefault();
				if (!defaultLocale.equals(Locale.JAPAN) && 
						!defaultLocale.equals(Locale.JAPANESE)) {
					defaultLocale = Locale.ENGLISH;
				}
				Locale locale = new Locale(str.substring(0, 2));

				if (langInfo[2] == 3 || langInfo[2] == 4) { // Director's Comment
					radioButton.setText(locale.getDisplayName(defaultLocale) + 
														getResources().getString(R.string.directorCommentMsg));
				}
				else {
					radioButton.setText(locale.getDisplayName(defaultLocale));
				}
			}
			else 
			{
				radioButton.setText(getResources().getString(R.string.audioTrackMsg) + (i + 1));
			}

			if (GuiAudioStat.mCurrentAudioStream == i) {
				radioButton.setChecked(true);
			}
			radioGroup.addView(radioButton);
		}
		return radioGroup;
	}
	private RadioGroup make_SpicRadioGroup(final JSpicStatus GuiSpicStat,
			RadioGroup radioGroup){
		RadioButton radioButton= null;	
		
		int nLangInfoTmp = 0;
		
		// A current stream of DISABLED_SPIC_SID is mapped to the language count, the id of the
		// disable button added first, so that button ends up checked. Example: with 3 languages
		// and current stream 62, button 3 is checked.
		int nCurSpicStream= GuiSpicStat.mCurrentSpicStream;
		if(nCurSpicStream== DISABLED_SPIC_SID)
			nCurSpicStream= GuiSpicStat.mLangInfo.length;
		
		radioButton= makeRadioButton(SDLWifiActivity.this);
		radioButton.setId(GuiSpicStat.mLangInfo.length);
		radioButton.setText(R.string.disableMsg);
		if (nCurSpicStream == GuiSpicStat.mLangInfo.length) {
			radioButton.setChecked(true);			
		}
		radioGroup.addView(radioButton);

		byte[] langInfo = new byte[4];
		for (int i = 0; i < GuiSpicStat.mLangInfo.length; ++i) 
		{
			nLangInfoTmp = GuiSpicStat.mLangInfo[i];
			langInfo[0] = (byte)(nLangInfoTmp&0xFF);
			langInfo[1] = (byte)((nLangInfoTmp>>8)&0xFF);
			langInfo[2] = (byte)((nLangInfoTmp>>16)&0xFF);
			langInfo[3] = (byte)((nLangInfoTmp>>24)&0xFF);
			if (langInfo[3] == 0) continue;
			
			radioButton= makeRadioButton(SDLWifiActivity.this);			
			radioButton.setTextColor(Color.WHITE);			
			radioButton.setTextSize(18.0f);

			radioButton.setId(i);
			if (langInfo[0] != (byte)0xFF && Character.isLetter(langInfo[0]) &&
					Character.isLetter(langInfo[1])) 
			{
				String str = null;
				try {
					str = new String(langInfo, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				Locale defaultLocale = Locale.getDefault();
				if (!defaultLocale.equals(Locale.JAPAN) && 
						!defaultLocale.equals(Locale.JAPANESE)) 
				{
					defaultLocale = Locale.ENGLISH;
				}
				Locale locale = new Locale(str.substring(0, 2));

				// The extension byte selects a suffix for large, closed-caption or
				// director's-comment streams, or a combination; other values show only the
				// language name.
				switch (langInfo[2]) {
					case 6:	// large with closed caption
						radioButton.setText(locale.getDisplayName(defaultLocale) + 
								getResources().getString(R.string.bigMsg)+
								getResources().getString(R.string.closedCaptionMsg));
						break;
					case 2: // large
						radioButton.setText(locale.getDisplayName(defaultLocale) + 
								getResources().getString(R.string.bigMsg)+ "");
						break;
					case 14: // large director's comment
						radioButton.setText(locale.getDisplayName(defaultLocale) + 
								getResources().getString(R.string.bigMsg) + 
								getResources().getString(R.string.directorCommentMsg));
						break;
					case 5: // closed caption
					case 7:
						radioButton.setText(locale.getDisplayName(defaultLocale) + 
								getResources().getString(R.string.closedCaptionMsg));
						break;
					case 13: // director's comment
					case 15:
						radioButton.setText(locale.getDisplayName(defaultLocale) + 
								getResources().getString(R.string.directorCommentMsg));
						break;
					default:
						radioButton.setText(locale.getDisplayName(defaultLocale));
						break;
				}
			}
			else 
			{
				radioButton.setText(getResources().getString(R.string.subtitleStreamMsg) + (i + 1));
			}

			if (nCurSpicStream == i) {
				radioButton.setChecked(true);
			}
			radioGroup.addView(radioButton);
		}

		return radioGroup;
	}
	private void __showCannotChangeRegionDialog() {
		SmiAlertDlg alertDlg = new SmiAlertDlg(this);
		
		alertDlg.setMessage(getResources().getString(R.string.cannotChangeRegionMsg1)+ getResources().getString(R.string.cannotChangeRegionMsg2));
		
		DialogInterface.OnClickListener onClickListener=
			new DialogInterface.OnClickListener() {
			// Acknowledging sets mRegion to 0, wakes the thread waiting on mLock and then finishes
			// the activity through 32775.
			public void onClick(DialogInterface dialog, int which) {					
				dialog.dismiss();					
				mRegion= 0;							
				// wake up the jni thread to cancel region code setting
				synchronized (mLock) {
					mLock.notifyAll();
				}
				mMsgHandler.sendEmptyMessage(32775);
			}
		};
		alertDlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yesBtn), onClickListener);
		alertDlg.show();
	}
	private void __showErrDialog(String message) {
		// Only one error dialog is shown at a time: further calls return while one is showing, and
		// acknowledging it finishes the activity.
		if(m_bIsShowingErrDialog)
		{
			return;
		}
		m_bIsShowingErrDialog = true;
		SmiAlertDlg alertDlg = new SmiAlertDlg(this);
		
		alertDlg.setMessage(message);
		alertDlg.setCanceledOnTouchOutside(false);
		DialogInterface.OnClickListener onClickListener=
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {					
				dialog.dismiss();
				finish();
				m_bIsShowingErrDialog = false;
			}
		};		
		alertDlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yesBtn), onClickListener);
		alertDlg.show();
	}
	
	private void __showRegionChangeDialog(int currentRegion, int regionInfo) {		
    	// regionInfo packs the enabled regions mask in the low byte and the remaining changes above
    	// it. Example: 0x0305 gives regions 1 and 3 and 3 changes left.
    	final int changeableTime = regionInfo >> 8;
    	// The dialog is sized to half the width and 40% of the height of the visible window frame.
    	Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        final SmiScrollAlertDlg regionChangeScrolAlertDlg = new SmiScrollAlertDlg(SDLWifiActivity.this, (int) (rect.width() * 0.5f), (int) (rect.height() * 0.4f));
        
		TextView textView = regionChangeScrolAlertDlg.addTextView();
		textView.setText(getResources().getString(R.string.regionMismatchMsg1)+ changeableTime+
						getResources().getString(R.string.regionMismatchMsg2)+ 
						getResources().getString(R.string.regionMismatchMsg3));
		
		RadioGroup regionGroup = regionChangeScrolAlertDlg.addScrollableRadioGroup();
		// The low byte selects the enabled regions. Example: 0x0205 leaves 2 changes and enables
		// regions 1 and 3.
		make_RegionRadioGroup(regionInfo & 0xff, currentRegion, changeableTime, regionGroup).
				setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {	
			if (regionChangeScrolAlertDlg != null) {
				// Picking a region stores it in mRegion and enables Yes.
				mRegion= checkedId;								
				regionChangeScrolAlertDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		}
		});

		DialogInterface.OnClickListener onClickListener=
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				// Yes asks for a second confirmation with the chosen region. No sets region 0 and
				// wakes the waiting thread, but unlike the other region dialogs it does not finish
				// the activity.
				case DialogInterface.BUTTON_POSITIVE:		
					dialog.dismiss(); 
					
					__showDoubleConfrimRegionSetDialog(changeableTime, mRegion);				
					break;
				case DialogInterface.BUTTON_NEGATIVE:	
					mRegion= 0;							
					// wake up the jni thread to cancel region code setting
					synchronized (mLock) {
						mLock.notifyAll();
					}
					dialog.dismiss();
					break;
				}
			}
		};
		regionChangeScrolAlertDlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yesBtn), onClickListener);
		regionChangeScrolAlertDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.noBtn), onClickListener);
		regionChangeScrolAlertDlg.setCancelable(false);
		regionChangeScrolAlertDlg.show();
		
		// Yes starts disabled, so nothing can be confirmed before a region is checked.
		regionChangeScrolAlertDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}
	private void __showDoubleConfrimRegionSetDialog(int remainingChangeables, int region) {
		// The message shows the changes left after this one, remainTimes - 1, so 3 shows 2. Yes
		// stores the region and wakes the waiting thread; No stores 0, wakes it and finishes the
		// activity through 32775.
		final int remainTimes= remainingChangeables;
		final int targetRg= region;
        DialogInterface.OnClickListener onClickListener=
		    new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	
		        switch(which){
		            case DialogInterface.BUTTON_POSITIVE:	
		            	dialog.dismiss();		            	
		                
		            	mRegion= targetRg;
		            	// wake up the jni thread to apply the region setting
						synchronized (mLock) {
							mLock.notifyAll();
						}					
						break;
		                
		            case DialogInterface.BUTTON_NEGATIVE:	
		            	dialog.dismiss();
		            	mRegion= 0;						            	
		            	// wake up the jni thread to cancel region code setting
						synchronized (mLock) {
							mLock.notifyAll();
						}	
						mMsgHandler.sendEmptyMessage(32775);
		                break;
		        }
		    }
		};
		
		SmiAlertDlg alertDlg = new SmiAlertDlg(this);
		
		alertDlg.setMessage(getResources().getString(R.string.regionChangeConfirmMsg1)+ targetRg+
												getResources().getString(R.string.regionChangeConfirmMsg2)+ (remainTimes- 1)+
												getResources().getString(R.string.regionChangeConfirmMsg3));
		
		alertDlg.setButton(DialogInterface.BUTTON_POSITIVE, 
												getResources().getString(R.string.yesBtn), onClickListener);
		alertDlg.setButton(DialogInterface.BUTTON_NEGATIVE, 
												getResources().getString(R.string.noBtn), onClickListener);
		alertDlg.setCancelable(false);
		
		alertDlg.show();
	}
	private RadioGroup make_RegionRadioGroup(int enabledRegions, int currentRegion, int remainingChangeables,
			RadioGroup radioGroup) {
    	RadioButton radioButton= null;
		// Always eight buttons with ids 1..8, where bit i of enabledRegions controls region i+1;
		// with no changes left every button is disabled. Only a disabled button can be labelled
		// current and checked.
		for (int i = 0; i < 8; ++i) {
			radioButton= makeRadioButton(SDLWifiActivity.this);
			radioButton.setId(i + 1);

			final int mask = 1 << i;
			// Set regions that are not available as disabled
			if ((enabledRegions & mask) <= 0 || remainingChangeables <= 0) {
				radioButton.setEnabled(false);
				radioButton.setClickable(false);

				// The region that is set as a current region will be disabled
				if (currentRegion == i + 1) {
					radioButton.setChecked(true);
					radioButton.setText(getResources().getString(R.string.regionNumMsg)+ (i + 1) + getResources().getString(R.string.currentMsg));
				} 
				else {
					radioButton.setText(getResources().getString(R.string.regionNumMsg)+ (i + 1));
				}

				radioButton.setTextColor(Color.DKGRAY);
			} else {
				radioButton.setEnabled(true);
				radioButton.setClickable(true);
				radioButton.setText(getResources().getString(R.string.regionNumMsg)+ (i + 1));
			}

			radioGroup.addView(radioButton);
		}
		return radioGroup;
	}	  
}
