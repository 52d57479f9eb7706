/*
 * Plays a DVD from a USB path inside an SDL-based activity. onCreate reads the PATH and Bookmark
 * extras and builds the playback screen. The first time the video surface reports its size,
 * surfaceChanged starts a render thread and a second thread that initialises and opens the engine.
 * Button, seek-bar, remote-pane and dialog handlers call the static egp* engine methods, often
 * from worker threads, and report back by posting codes that processMsg dispatches on the UI
 * thread. mIsUserPause, mIsDoingPlayPause, the cardboard fields and mRegion are shared across
 * these paths, and lifecycle callbacks record each state in mActivityFsm, which other handlers
 * read.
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
import com.priravel.dvdplayer.ActivityMainLite;
import com.priravel.dvdplayer.JDVDMediaUSB;
import com.priravel.dvdplayer.JIDVDMedia;
import com.priravel.dvdplayer.sku.SkuBase;
import com.priravel.uiwidget.SmiAlertDlg;
import com.priravel.uiwidget.SmiProgressDlg;
import com.priravel.uiwidget.SmiScrollAlertDlg;
import com.priravel.uiwidget.SmiScrollView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class JUSBSDLActivity extends ActivityMainLite	implements SensorEventListener {
	/**
	 * Subpicture stream id that means "subtitles off": makeSpicRadioGroup maps it to the disable
	 * button, and choosing that button sends it to egpSpicStreamChange with flag 0.
	 */
	private static final int DISABLED_SPIC_SID = 0x3e;
	private GestureDetector mGestureDetector	= null;

	/**
	 * Filled by getDisplaySize with the real size including the navigation bar; the remote pane
	 * may only be dragged where it fits inside this size.
	 */
	private Point mDispSizeIncludeNavBar		= null;
	/**
	 * Usable size without the navigation bar; getNavBarSize subtracts it from the real size to
	 * find the bar's extent.
	 */
	private Point mDispSizeExcludeNavBar		= null;

	private TableLayout mControlPanel			= null;
	private SeekBar mProgressBar				= null;
	private TextView mElapseTimeTextView		= null;
	private TextView mDurationTimeTextView		= null;
	/**
	 * Each show of the control panel or the nav bar restarts a timer of this length, after which
	 * that element hides itself again.
	 */
	private int mCtrlPanelAndNavBarAutoHideTime	= 10000;		// ms


	private LinearLayout mUopNotAllowed			= null;
	/**
	 * How long the "not allowed" sign stays up after setNowAllowedSignVisible(true) before its
	 * runnable hides it.
	 */
	private int mForbidSignAutoHideTime			= 3000;		// ms
	
	private GridLayout mRmCtrlPane				= null;
	private ImageButton mRmCtrlBtnOk			= null;
	private ImageButton mRmCtrlBtnUp			= null;
	private ImageButton mRmCtrlBtnDown			= null;
	private ImageButton mRmCtrlBtnLeft			= null;
	private ImageButton mRmCtrlBtnRight			= null;
	private ImageView mPlayBtn					= null;
	private ImageView mNextBtn					= null;
	private ImageView mPrevBtn					= null;
	private ImageView mForwardJumpBtn			= null;
	private ImageView mBackwardJumpBtn			= null;
	private ImageView mMenuBtn					= null;
	private ImageView mCardboardBtn				= null;
	private ImageView mAdoSelectBtn				= null;
	private ImageView mSubSelectBtn				= null;
	private ImageView mAngleSelectBtn			= null;

	/**
	 * Created at the end of __setupGUI; the progress case in processMsg checks it for null, but
	 * the control-panel case uses it directly.
	 */
	private __JGuiUpdateHelper mGuiUpdateHelper	= null;
	private SmiProgressDlg mLoadingDialog		= null;
    /**
     * Lets __showErrDialog keep a single error dialog on screen; it is cleared only when that
     * dialog's button is pressed.
     */
    private boolean m_bIsShowingErrDialog       = false;

	private static AudioManager mAudioManager;
	private static SensorManager mSensorManager;

	/**
	 * The button icon is chosen from this value, and the distortion toggle in the cardboard dialog
	 * is greyed out while it is -1.
	 */
	private int m_nCardboardPresentType = -1;  //-1:not present, 0: present, 1: correct distortion 
	/**
	 * Index into the cardboard dialog's radio buttons: 0 is "disable" and 1 to 3 are the glass
	 * sizes; it is also passed to egpEnableCardboardView.
	 */
	private int m_nCardboardGlassType = 0;
	/**
	 * Remembers the distortion choice, so picking another glass size restarts cardboard mode with
	 * the same correction setting.
	 */
	private boolean m_bEnableDistoCorrection = false;
	/**
	 * Starts at -1. The cardboard dialog greys out the first glass size when this exceeds 0.105
	 * and also the second when it exceeds 0.115.
	 */
	private float m_fScreenWidthInMeters = -1.0f;
    private float m_fScreenHeightInMeters = -1.0f;
	// Main components
	protected static Thread mSDLVdoRenderThread = null;

	/**
	 * Bookmark file path from the intent. onStop saves the position into it; when the disc has
	 * opened, an existing file is played from and then deleted.
	 */
	private String mBookmark = null;

	/**
	 * Set while a play/pause toggle is in progress so that further taps are ignored; cleared by
	 * the delayed check 200 ms later, or at once on failure.
	 */
	private AtomicBoolean mIsDoingPlayPause = new AtomicBoolean(false);

	/**
	 * Charge fraction below which the battery receiver posts the low-battery message;
	 * m_bAlreadyPopLowBatteryMessage limits it to once.
	 */
	private final float MIN_BATTERY_LEVEL = 0.3f;
	private BroadcastReceiver mBatteryLevelRecv = null;

	private TelephonyManager mTelephonyManager = null;
	private PhoneStateListener mPhoneStateListener = null;

   	private JIDVDMedia mDVDMedia = null;
   	/**
   	 * Disc id read in onCreate; resuming from pause compares it with a fresh read to detect a
   	 * changed disc.
   	 */
   	private String mDiscId = null;

	// UOP bits for audio, subtitle and angle selection
	private final int mAudioChangeUopMask = 0x100000;
	private final int mSpicChangeUopMask = 0x200000;
	private final int mAngleChangeUopMask = 0x400000;

	/**
	 * Registered in onCreate and unregistered in onDestroy. On screen-off it pauses the engine,
	 * the audio track and rendering; on shutdown or quick power-off it finishes the activity.
	 */
	private BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				mLog.d(mLogTag, "screen off");
				// Pauses only when the activity is already in ONSTOP, the user has not paused, and
				// the engine is playing, so a user pause and other modes are left as they are.
				if (SDLActivity.mActivityFsm.GetCurrentState() == EActivityState.E_AS_ONSTOP
						&& !mIsUserPause
						&& EPlaybackMode.getEnumOf(SDLActivity.egpGetPlaybackMode()) == EPlaybackMode.E_PM_PLAY) {
					SDLActivity.egpPause(true);
					if (SDLActivity.mAudioTrack != null) {
						SDLActivity.mAudioTrack.pause();
					}
					SDLActivity.egpPauseRendering(true);
				}
			}
			else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)
					|| intent.getAction().equals("android.intent.action.QUICKBOOT_POWEROFF")) {
				finish();
			}
		}
	};

	/**
	 * Registered in onResume and removed in onPause. Changes to the default display are ignored,
	 * and so is everything when the SKU policy is EXTDISP_DO_NOTHING; any other display change
	 * stops audio and the engine and posts 33272.
	 */
	private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
		@Override
		public void onDisplayChanged(int displayId) {
			if (mSkuInstance.getExternalDisplayPolicy() == SkuBase.EXTDISP_DO_NOTHING) {
				return;
			}
			if (displayId == Display.DEFAULT_DISPLAY) {
				return;
			}
			Display disp = mDisplayManager.getDisplay(displayId);
			// On one device model, changes to a display with this name are ignored, so they do not
			// stop playback.
			if (Build.MODEL.compareTo("Lenovo YT3-850F") == 0
					&& disp.getName().compareTo("Digital Pen off-screen display") == 0) {
				return;
			}
			// The audio track is stopped and flushed before egpStop, so no buffered sound plays
			// after playback ends.
			if (SDLActivity.mAudioTrack != null) {
				SDLActivity.mAudioTrack.stop();
				SDLActivity.mAudioTrack.flush();
			}
			egpStop();
			SDLActivity.mMyThis.sendCmd(33272);
		}

		@Override
		public void onDisplayAdded(int displayId) {
		}

		@Override
		public void onDisplayRemoved(int displayId) {
		}
	};

	public JUSBSDLActivity() {
		// Tag used by every mLog call in this class.
		mLogTag = "SDLA";
	}

	/**
	 * Inflates play_view and wires the video surface, ad, optional virtual remote, control buttons
	 * and seek bar, then lifts the control panel by the nav bar height. onCreate calls it before
	 * it builds mGestureDetector, which needs mControlPanel to be set.
	 */
	private void __setupGUI()
	{
		Point navBarSize = getNavBarSize();

		// Whenever neither the fullscreen nor the low-profile flag is set, the system bars have
		// come back; unhideNavBar then restarts the timer that hides them again.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {

			public void onSystemUiVisibilityChange(int flag) {
				if ((flag & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && (flag & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
					unhideNavBar();
				}
			}
		});

		setContentView(R.layout.play_view);

		mVideoSurface = (SurfaceView)findViewById(R.id.videoSurface);

		// Under the stop-if-detected policy the surface is marked secure, so Android keeps its
		// content out of screenshots and off non-secure displays.
		if (mSkuInstance.getExternalDisplayPolicy() == SkuBase.EXTDISP_STOP_IF_DETECTED) {
			mVideoSurface.setSecure(true);
		}

		mVideoSurface.getHolder().addCallback(new __JSurfaceHolderCallbackImpl());

		int policyVal = mSkuInstance.getLicenseCheckPolicy();
		boolean bIsPayed = mSkuInstance.getPaymentStatus(getApplicationContext());
		// An ad is loaded only for unpaid installs whose license policy is not one of these three
		// values.
		if (!bIsPayed && (policyVal != 32)
		        && (policyVal != 33)
		        && (policyVal != 37))
		{
			loadAd(R.id.adcontainer);
		}
		
		mUopNotAllowed = (LinearLayout)findViewById(R.id.notAllowedSign);
		// The remote views are looked up only when the SKU enables them; otherwise mRmCtrlPane
		// stays null, and later code checks for that.
		if (mSkuInstance.isVirtualRemoteControlEnabled()) {
			mRmCtrlPane = (GridLayout)findViewById(R.id.rmctrlPane);
			// The pane itself only drags. Its arrow and OK buttons share one listener that also
			// drags, but treats a nearly still touch as a press.
			mRmCtrlPane.setOnTouchListener(new RemoteCtrlOnTouchListenerImpl());

			RemoteCtrlBtnOnTouchListenerImpl rmCtrlBtnOnTouchListenerImpl = new RemoteCtrlBtnOnTouchListenerImpl();
			
			mRmCtrlBtnOk = (ImageButton)findViewById(R.id.rmctrlBtnOK);
			mRmCtrlBtnOk.setOnTouchListener(rmCtrlBtnOnTouchListenerImpl);

			mRmCtrlBtnUp = (ImageButton)findViewById(R.id.rmctrlBtnUp);
			mRmCtrlBtnUp.setOnTouchListener(rmCtrlBtnOnTouchListenerImpl);
			mRmCtrlBtnDown = (ImageButton)findViewById(R.id.rmctrlBtnDown);
			mRmCtrlBtnDown.setOnTouchListener(rmCtrlBtnOnTouchListenerImpl);
			mRmCtrlBtnLeft = (ImageButton)findViewById(R.id.rmctrlBtnLeft);
			mRmCtrlBtnLeft.setOnTouchListener(rmCtrlBtnOnTouchListenerImpl);
			mRmCtrlBtnRight = (ImageButton)findViewById(R.id.rmctrlBtnRight);
			mRmCtrlBtnRight.setOnTouchListener(rmCtrlBtnOnTouchListenerImpl);
		}
		
		mControlPanel = (TableLayout)findViewById(R.id.controlPanel);
		mProgressBar = (SeekBar)findViewById(R.id.progressbar);
		mElapseTimeTextView = (TextView)findViewById(R.id.elapseTime);
		mDurationTimeTextView = (TextView)findViewById(R.id.durationTime);

		PlayCtrlBtnOnClickListenerImpl playCtrlBtnOnClickListenerImpl = new PlayCtrlBtnOnClickListenerImpl();
		mMenuBtn = (ImageView)findViewById(R.id.menuBtn);
		mMenuBtn.setOnClickListener(playCtrlBtnOnClickListenerImpl);
		
	    // Otherwise mCardboardBtn stays null, which the domain-change case in processMsg checks
	    // before it changes the icon.
	    if (mSkuInstance.isCardboardDisplayEnabled())
	    {
	    	mCardboardBtn = (ImageView)findViewById(R.id.cardboardBtn);
	    	mCardboardBtn.setOnClickListener(playCtrlBtnOnClickListenerImpl);
	    	mCardboardBtn.setVisibility(View.VISIBLE);
        }

		// The SKU gap is in seconds; the jump buttons are shown and given a listener only when it
		// is positive.
		int bwdTimeGap = mSkuInstance.getBackwardJumpTimeGap();
		mBackwardJumpBtn = (ImageView)findViewById(R.id.bwdJumpBtn);
		if(bwdTimeGap>0)
		{   
			mBackwardJumpBtn.setVisibility(View.VISIBLE);
			mBackwardJumpBtn.setOnClickListener(playCtrlBtnOnClickListenerImpl);
		}	
		
		mPrevBtn = (ImageView)findViewById(R.id.prevBtn);
		mPrevBtn.setOnClickListener(playCtrlBtnOnClickListenerImpl);
		mPlayBtn = (ImageView)findViewById(R.id.playBtn);
		mPlayBtn.setOnClickListener(playCtrlBtnOnClickListenerImpl);
		mNextBtn = (ImageView)findViewById(R.id.nextBtn);
		mNextBtn.setOnClickListener(playCtrlBtnOnClickListenerImpl);

		int fwdTimeGap = mSkuInstance.getForwardJumpTimeGap();
		mForwardJumpBtn = (ImageView)findViewById(R.id.fwdJumpBtn);
		if(fwdTimeGap>0)
		{   
			mForwardJumpBtn.setVisibility(View.VISIBLE);
			mForwardJumpBtn.setOnClickListener(playCtrlBtnOnClickListenerImpl);
		}

		mAdoSelectBtn = (ImageView)findViewById(R.id.adoBtn);
		mAdoSelectBtn.setOnClickListener(playCtrlBtnOnClickListenerImpl);
		mSubSelectBtn = (ImageView)findViewById(R.id.spicBtn);
		mSubSelectBtn.setOnClickListener(playCtrlBtnOnClickListenerImpl);
		mAngleSelectBtn = (ImageView)findViewById(R.id.angleBtn);
		mAngleSelectBtn.setOnClickListener(playCtrlBtnOnClickListenerImpl);

		Log.d("sdl", "navBarSize.x:" + navBarSize.x + ",navBarSize.y:" + navBarSize.y);
		Log.d("sdl", "Build.MODEL name:" + Build.MODEL);

		// If the real display is taller than the usable area, the panel moves up by the
		// difference; with 2400 px real and 2280 px usable it rises 120 px.
		if (navBarSize.y != 0) {
			Log.d("sdl", "bottom side has Nav bar!");
			float ctrPaneY = mControlPanel.getY();
			mControlPanel.setY(ctrPaneY-navBarSize.y);
		}

		setControlPanelVisible(true);

		mProgressBar.setOnSeekBarChangeListener(new __JSeekBarChangeListenerImpl());
		// Created last, after all the views that its update methods change have been found.
		mGuiUpdateHelper = new __JGuiUpdateHelper();
	}

	/**
	 * Drags the remote pane. ACTION_DOWN records the raw touch position, and each MOVE shifts the
	 * pane by the change since the last event, then makes the current point the new reference. The
	 * shift is applied only if the whole pane stays inside the real display; otherwise the pane
	 * stays put, but the reference still advances.
	 */
	private class RemoteCtrlOnTouchListenerImpl implements View.OnTouchListener
	{
		private float downEventXPos = -1.0f;
		private float downEventYPos = -1.0f;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Masking keeps only the action code and drops the pointer-index bits of multi-touch
			// events.
			final int action = event.getAction() & MotionEvent.ACTION_MASK;

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				downEventXPos = event.getRawX();
				downEventYPos = event.getRawY();
				Log.d(mLogTag, "downEvent X:" + downEventXPos);
				Log.e(mLogTag, "downEvent Y:" + downEventYPos);
				return true;
			case MotionEvent.ACTION_UP:
				downEventXPos = -1.0f;
				downEventYPos = -1.0f;
				// Returning false on release lets the event go on to other handlers.
				return false;
			case MotionEvent.ACTION_MOVE:
				// A MOVE without a recorded DOWN still has the -1 markers and is consumed without
				// moving anything.
				if (downEventXPos < 0.0f || downEventYPos < 0.0f) {
					return true;
				}
				float curEventXPos = event.getRawX();
				float curEventYPos = event.getRawY();

				Log.e(mLogTag, "RemotePane (" + mRmCtrlPane.getX() + ", "
						+ mRmCtrlPane.getY() + ")");
				Log.e(mLogTag, "down X:" + downEventXPos + ", move X:"
						+ curEventXPos);
				Log.e(mLogTag, "down Y:" + downEventYPos + ", move Y:"
						+ curEventYPos);

				// Example: pane at (100,200), previous touch at (300,400), current touch at
				// (310,395) gives a new position of (110,195).
				float newXPos = mRmCtrlPane.getX()
						+ (curEventXPos - downEventXPos);
				float newYPos = mRmCtrlPane.getY()
						+ (curEventYPos - downEventYPos);
				downEventXPos = curEventXPos;
				downEventYPos = curEventYPos;

				int PaneWidth = mRmCtrlPane.getWidth();
				int PaneHeight = mRmCtrlPane.getHeight();
				/* keep remote control in the visible area */
				if (newXPos >= 0.0f
						&& newYPos >= 0.0f
						&& PaneWidth + newXPos <= mDispSizeIncludeNavBar.x
						&& PaneHeight + newYPos <= mDispSizeIncludeNavBar.y) {
					mRmCtrlPane.setX(newXPos);
					mRmCtrlPane.setY(newYPos);
				}
				return true;
			}

			return false;
		}
	}
	
	/**
	 * Drags the remote pane like RemoteCtrlOnTouchListenerImpl, but is attached to each remote
	 * button. On release, if the finger ended within 3 px of where it went down on both axes, the
	 * touch counts as a press, and the button id picks the egp navigation call.
	 */
	private class RemoteCtrlBtnOnTouchListenerImpl implements View.OnTouchListener
	{
		private float downEventXPos = -1.0f;
		private float downEventYPos = -1.0f;

		private float downEventXPosStart = -1.0f;
		private float downEventYPosStart = -1.0f;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			final int action = event.getAction() & MotionEvent.ACTION_MASK;

		
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				downEventXPos = event.getRawX();
				// The start fields stay fixed from DOWN, while downEventXPos and downEventYPos
				// move with every MOVE, so at release they hold the last position.
				downEventYPosStart = downEventYPos = event.getRawY();
				downEventXPosStart = downEventXPos;
				downEventYPosStart = downEventYPos;
				Log.d(mLogTag, "downEvent X:" + downEventXPos);
				Log.e(mLogTag, "downEvent Y:" + downEventYPos);
				return true;
			case MotionEvent.ACTION_UP:
				// Example: down at (50,50), last move at (52,49) gives offsets 2 and 1, so this is
				// a press; a finger that ended at (60,50) only drags.
				if(Math.abs(downEventXPos - downEventXPosStart) <= 3f &&
				   Math.abs(downEventYPos - downEventYPosStart) <= 3f) {
					int viewId = view.getId();
					if (viewId == R.id.rmctrlBtnOK) {
						Log.e(mLogTag, "rmctrlBtnOK");
						egpButtonActivate();
					} else if (viewId == R.id.rmctrlBtnUp) {
						Log.e(mLogTag, "rmctrlBtnUp");
						egpUpperButtonSelect();
					} else if (viewId == R.id.rmctrlBtnDown) {
						Log.e(mLogTag, "rmctrlBtnDown");
						egpLowerButtonSelect();
					} else if (viewId == R.id.rmctrlBtnLeft) {
						Log.e(mLogTag, "rmctrlBtnLeft");
						egpLeftButtonSelect();
					} else if (viewId == R.id.rmctrlBtnRight) {
						Log.e(mLogTag, "rmctrlBtnRight");
						egpRightButtonSelect();
					}
				}
				// Resetting to -1 makes MOVE events ignored until the next DOWN.
				downEventXPos = -1.0f;
				downEventXPosStart = downEventXPos;
				downEventYPos = -1.0f;
				downEventYPosStart = downEventYPos;
				return true; // consume the release so it is not processed further
			case MotionEvent.ACTION_MOVE:
				if (downEventXPos < 0.0f || downEventYPos < 0.0f) {
					return true;
				}
				float curEventXPos = event.getRawX();
				float curEventYPos = event.getRawY();

				Log.e(mLogTag, "RemotePane (" + mRmCtrlPane.getX() + ", "
						+ mRmCtrlPane.getY() + ")");
				Log.e(mLogTag, "down X:" + downEventXPos + ", move X:"
						+ curEventXPos);
				Log.e(mLogTag, "down Y:" + downEventYPos + ", move Y:"
						+ curEventYPos);

				float newXPos = mRmCtrlPane.getX()
						+ (curEventXPos - downEventXPos);
				float newYPos = mRmCtrlPane.getY()
						+ (curEventYPos - downEventYPos);
				downEventXPos = curEventXPos;
				downEventYPos = curEventYPos;

				int PaneWidth = mRmCtrlPane.getWidth();
				int PaneHeight = mRmCtrlPane.getHeight();
				/* keep remote control in the visible area */
				if (newXPos >= 0.0f
						&& newYPos >= 0.0f
						&& PaneWidth + newXPos <= mDispSizeIncludeNavBar.x
						&& PaneHeight + newYPos <= mDispSizeIncludeNavBar.y) {
					mRmCtrlPane.setX(newXPos);
					mRmCtrlPane.setY(newYPos);
				}
				return true;
			}

			return false;

		}
	}
	
	/**
	 * surfaceChanged maps the Android pixel format to an SDL code, may stop playback when several
	 * displays are present, passes the size to the native side, and on the first call starts the
	 * render and open threads. surfaceDestroyed informs the native side.
	 */
	private class __JSurfaceHolderCallbackImpl implements SurfaceHolder.Callback
	{
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mLog.d(mLogTag, "surfaceCreated()");
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mLog.d(mLogTag, "surfaceDestroyed()");
			SDLActivity.onNativeSurfaceDestroyed();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			mLog.d(mLogTag, "surfaceChanged()");

			// Also kept for A_8, LA_88, L_8 and unknown formats, which set no code of their own.
			int sdlFormat = 0x15151002; // SDL_PIXELFORMAT_RGB565 by default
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
				sdlFormat = 0x15421002; // SDL_PIXELFORMAT_RGBA4444
				break;
			case PixelFormat.RGBA_5551:
				mLog.v(mLogTag, "pixel format RGBA_5551");
				sdlFormat = 0x15441002; // SDL_PIXELFORMAT_RGBA5551
				break;
			case PixelFormat.RGBA_8888:
				mLog.v(mLogTag, "pixel format RGBA_8888");
				sdlFormat = 0x16462004; // SDL_PIXELFORMAT_RGBA8888
				break;
			case PixelFormat.RGBX_8888:
				mLog.v(mLogTag, "pixel format RGBX_8888");
				sdlFormat = 0x16261804; // SDL_PIXELFORMAT_RGBX8888
				break;
			case PixelFormat.RGB_332:
				mLog.v(mLogTag, "pixel format RGB_332");
				sdlFormat = 0x14110801; // SDL_PIXELFORMAT_RGB332
				break;
			case PixelFormat.RGB_565:
				mLog.v(mLogTag, "pixel format RGB_565");
				sdlFormat = 0x15151002; // SDL_PIXELFORMAT_RGB565
				break;
			case PixelFormat.RGB_888:
				mLog.v(mLogTag, "pixel format RGB_888");
				// Not sure this is right, maybe SDL_PIXELFORMAT_RGB24 instead?
				sdlFormat = 0x16161804; // SDL_PIXELFORMAT_RGB888
				break;
			default:
				mLog.v(mLogTag, "pixel format unknown " + format);
				break;
			}

			// Under the stop-if-detected policy, the displays are counted: on one device model up
			// to two count as single-display, elsewhere only one does. With more than that, audio
			// and the engine stop, 33272 is posted, and the method returns before any native
			// resize or thread start.
			if (SDLActivity.mMyThis.mDisplayManager != null) {
				if (mSkuInstance.getExternalDisplayPolicy() == SkuBase.EXTDISP_STOP_IF_DETECTED) {
					boolean isMultiDisplayEnv = true; 					
					Display[] disps = SDLActivity.mMyThis.mDisplayManager.getDisplays();
					if (Build.MODEL.compareTo("Lenovo YT3-850F") == 0) {
						if (disps.length <= 2) {
							isMultiDisplayEnv = false;
						}
					} else {
						if (disps.length <= 1) {
							isMultiDisplayEnv = false;
						}
					}

					if (isMultiDisplayEnv) {
						if (SDLActivity.mAudioTrack != null) {
							SDLActivity.mAudioTrack.stop();
							SDLActivity.mAudioTrack.flush();
						}
						egpStop();
						SDLActivity.mMyThis.sendCmd(33272);
						return;
					}
				}
			}

			// Resize, surface change and window reset happen on every call; the rest runs only on
			// the first creation.
			if (SDLActivity.mMyThis != null)
			{
				SDLActivity.onNativeResize(width, height, sdlFormat);
				mLog.v(mLogTag, "Window size:" + width + "x"+ height);
				SDLActivity.onNativeSurfaceChanged();
				SDLActivity.egpResetVdoWindow();

				// When the state before the current one was ONRESTART, only the resize above is
				// done and no thread is started.
				if(EActivityState.E_AS_ONRESTART == mActivityFsm.Get2ndRecentState()) {
					return;
				}

				// A second call while the thread reference is set only logs an error, so there is
				// only ever one render thread and one opener.
				if (mSDLVdoRenderThread == null)
				{
					// Runs nativeInit, sets mIsSdlInited, blocks in the render loop until it
					// returns, then calls nativeQuit and clears the flag. __handleDestroy calls
					// egpStop before it joins this thread.
					mSDLVdoRenderThread =
					new Thread(new Runnable() {
						public void run() {
							mLog.i(mLogTag, "SDL Init");
							SDLActivity.nativeInit();

							SDLActivity.mMyThis.mIsSdlInited = true;
							mLog.i(mLogTag, "start vdo render");
							SDLActivity.egpRunVdoRenderLoop();
							mLog.i(mLogTag, "vdo render terminated");
							SDLActivity.nativeQuit();
							if(SDLActivity.mMyThis!=null)
							{
								SDLActivity.mMyThis.mIsSdlInited = false;
							}
							mLog.i(mLogTag, "SDL Quit");
						}
					}, "VdoRThread");

					mSDLVdoRenderThread.start();
					// Runs alongside the render thread. The loading dialog it asks for stays up
					// until processMsg gets 32780 and sends 33270 with 0.
					new Thread(new Runnable() {
						public void run() {
							// show loading dialog
							sendCmd(33270,(1),0);
							// init vdo engine
							SDLActivity.egpInit();
							// Video opening
							SDLActivity.egpOpen(mServerIP);
						}
					}).start();
				}
				else {
					mLog.e(mLogTag, "VdoRThread create error");
				}
			}
		}
	}	
	
	/**
	 * One click handler for every control button. Each branch first shows the panel and the nav
	 * bar, which restarts both auto-hide timers, then calls the engine; rejected operations post
	 * 33274, which shows the "not allowed" sign.
	 */
	private class PlayCtrlBtnOnClickListenerImpl implements View.OnClickListener
	{
		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			
			if (viewId == R.id.menuBtn) {
				setControlPanelVisible(true);
				unhideNavBar();
				final EPlaybackMode ePlaybackMode = EPlaybackMode.getEnumOf(SDLActivity.egpGetPlaybackMode());

				// A menu call is tried only while playing or paused, on a worker thread. On
				// success, buffered audio is flushed and the loading dialog shown; if the engine
				// was paused, rendering and audio restart and the user pause is cleared.
				if (ePlaybackMode == EPlaybackMode.E_PM_PLAY
						|| ePlaybackMode == EPlaybackMode.E_PM_PAUSE) {
					new Thread(new Runnable() {
						public void run() {
							if (SDLActivity.egpMenuCall() == 0) {
								mAudioTrack.flush(); //flush audio pcm data
								sendCmd(33270, (1), 0);
								if (ePlaybackMode == EPlaybackMode.E_PM_PAUSE) {
									mIsUserPause = false;
									SDLActivity.egpPauseRendering(false);	// resume rendering
								    mAudioTrack.play();     // resume audio
								}
							}
							else {
								sendCmd(33274);
							}
						}
					}).start();

				}

			}
			else if (viewId == R.id.cardboardBtn) {
				setControlPanelVisible(true);
				unhideNavBar();
				
				final ImageView cardboardBtn = (ImageView) view;
				//Create Alert dialog and show + add onClickListener method for onCheckedChanged
				final SmiScrollAlertDlg cardboardSelectScrollAlertDlg = new SmiScrollAlertDlg(JUSBSDLActivity.this);

				LayoutInflater inflater = LayoutInflater.from(JUSBSDLActivity.this);
	            final View scrollableCardboardOptionLayout = inflater.inflate(R.layout.cardboard_option, null);
				
				SmiScrollView cardboardOptionScrolView = new SmiScrollView(JUSBSDLActivity.this);
				cardboardOptionScrolView.addView(scrollableCardboardOptionLayout);
				cardboardSelectScrollAlertDlg.setView(cardboardOptionScrolView);
				
				final RadioGroup group = (RadioGroup) scrollableCardboardOptionLayout.findViewById(R.id.displaySizeType);
				// The index of each button is the value stored in m_nCardboardGlassType: 0 is
				// disable, 1 to 3 the sizes.
				final RadioButton[] rdoBtnArray = new RadioButton[4];
				rdoBtnArray[0] = (RadioButton) scrollableCardboardOptionLayout.findViewById(R.id.cardboardRdoBtnDisable);
				rdoBtnArray[1] = (RadioButton) scrollableCardboardOptionLayout.findViewById(R.id.cardboardRdoBtn4_5Inch);
				rdoBtnArray[2] = (RadioButton) scrollableCardboardOptionLayout.findViewById(R.id.cardboardRdoBtn5_0Inch);
				rdoBtnArray[3] = (RadioButton) scrollableCardboardOptionLayout.findViewById(R.id.cardboardRdoBtn5_5Inch);
				
				// screen width is in meters; disable glass sizes the screen is too wide for
				if(m_fScreenWidthInMeters>0.105)
				{
					rdoBtnArray[1].setTextColor(Color.GRAY);
					rdoBtnArray[1].setEnabled(false);
				}
				if(m_fScreenWidthInMeters>0.115)
				{	
					rdoBtnArray[2].setTextColor(Color.GRAY);
					rdoBtnArray[2].setEnabled(false);
				}

				// Pre-checks the current choice; m_nCardboardGlassType always stays between 0 and
				// 3, so the index is within the array.
				rdoBtnArray[m_nCardboardGlassType].setChecked(true);
				
				group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					// Returns the index of the button with the given id, or -1 when none of the
					// four matches.
					private int findCheckedBtnIndex(int checkedId)
					{
						int i;
						
						for(i=0;i<rdoBtnArray.length;i++)
						{
							if(rdoBtnArray[i].getId()==checkedId)
								break;
						}
						
						if(i>=rdoBtnArray.length)
							return -1;
						else
							return i;
					}
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// This will get the radiobutton that has changed in its check state
						int nIndex = findCheckedBtnIndex(checkedId);
						
						if(nIndex<0)
							return;
						
						// Index 0 turns cardboard off and resets the glass type; any other index
						// turns it on in mode 0 or 1, depending on the remembered distortion
						// choice.
						if(nIndex==0)  //not present
						{
							m_nCardboardPresentType = -1;	
							m_nCardboardGlassType = 0;
							egpEnableCardboardView(false, -1, m_fScreenWidthInMeters, m_fScreenHeightInMeters, m_nCardboardGlassType);
						}
						else
						{	
							if(m_bEnableDistoCorrection)
								m_nCardboardPresentType = 1;
							else
							    m_nCardboardPresentType = 0;
							    
							m_nCardboardGlassType = nIndex;
							egpEnableCardboardView(true, m_nCardboardPresentType, m_fScreenWidthInMeters, m_fScreenHeightInMeters, m_nCardboardGlassType);
						}
						
						// The icon tracks the mode: enable1 for correction, enable0 without it,
						// disable when off.
						if (m_nCardboardPresentType == 1) {
							cardboardBtn
									.setImageResource(R.drawable.ic_cardboard_enable1);
						} else if (m_nCardboardPresentType == 0) {
							cardboardBtn
									.setImageResource(R.drawable.ic_cardboard_enable0);
						} else {
							cardboardBtn
									.setImageResource(R.drawable.ic_cardboard_disable);
						}
						
						cardboardSelectScrollAlertDlg.dismiss();
					}
				});
				
				RadioButton correctDistoBtn = (RadioButton) scrollableCardboardOptionLayout.findViewById(R.id.cardboardRdoBtnCorrectDistortion);
				// The distortion toggle works only while cardboard is on, and its checked state
				// mirrors mode 1.
				if(m_nCardboardPresentType==-1)   //not present
				{
					correctDistoBtn.setTextColor(Color.GRAY);
					correctDistoBtn.setEnabled(false);
				}
				else
				{
					correctDistoBtn.setEnabled(true);
					if(m_nCardboardPresentType==1)
						correctDistoBtn.setChecked(true);
					else
						correctDistoBtn.setChecked(false);
				}
				
				correctDistoBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// Flips the mode between 0 and 1, stores the choice in
						// m_bEnableDistoCorrection for later size changes, and re-sends the view
						// settings.
						if(m_nCardboardPresentType==0)
							m_nCardboardPresentType = 1;//corrtect disto
						else if(m_nCardboardPresentType==1)
							m_nCardboardPresentType = 0;//do not corrtect disto
						  
					    if(m_nCardboardPresentType==1)
					    {	
					    	m_bEnableDistoCorrection = true;
					        egpEnableCardboardView(true, 1, m_fScreenWidthInMeters, m_fScreenHeightInMeters, m_nCardboardGlassType);
					    }
					    else
					    {
					    	m_bEnableDistoCorrection = false;
					        egpEnableCardboardView(true, 0, m_fScreenWidthInMeters, m_fScreenHeightInMeters, m_nCardboardGlassType);
					    }
					    if (m_nCardboardPresentType == 1) {
								cardboardBtn
										.setImageResource(R.drawable.ic_cardboard_enable1);
							} else if (m_nCardboardPresentType == 0) {
								cardboardBtn
										.setImageResource(R.drawable.ic_cardboard_enable0);
							} else {
								cardboardBtn
										.setImageResource(R.drawable.ic_cardboard_disable);
							}
					    
					    cardboardSelectScrollAlertDlg.dismiss();
					}
				});
				cardboardSelectScrollAlertDlg.setTitle(R.string.cardboardDialogTitle);
				cardboardSelectScrollAlertDlg.setCancelable(true);
				cardboardSelectScrollAlertDlg.setCanceledOnTouchOutside(true);
				cardboardSelectScrollAlertDlg.show();
			}
			else if (viewId == R.id.playBtn) {
				setControlPanelVisible(true);
				unhideNavBar();
				final EPlaybackMode ePlaybackMode = EPlaybackMode.getEnumOf(SDLActivity.egpGetPlaybackMode());

				if (ePlaybackMode == EPlaybackMode.E_PM_PLAY
						|| ePlaybackMode == EPlaybackMode.E_PM_PAUSE) {

					// prevent chattering.
					if (mIsDoingPlayPause.getAndSet(true) == true) {
						return; // early return without reset mIsDoingPlayPause
					}

					// Every path below clears mIsDoingPlayPause, except the early return above,
					// which leaves it to the toggle already running.
					switch (ePlaybackMode) {
					case E_PM_PLAY:
						// When the pause succeeds, audio and rendering pause at once. The runnable
						// 200 ms later checks that the mode really became PAUSE: if so it shows
						// the play icon and marks a user pause, otherwise it resumes rendering and
						// audio.
						if (SDLActivity.egpPause(true) == 0) { // pause success

							SDLActivity.mAudioTrack.pause();
							SDLActivity.egpPauseRendering(true);

							mMsgHandler.postDelayed(new Runnable() {

								@Override
								public void run() {

									if (EPlaybackMode.getEnumOf(SDLActivity.egpGetPlaybackMode()) == EPlaybackMode.E_PM_PAUSE) {

										mPlayBtn.setImageResource(R.drawable.ic_play);
										mIsUserPause = true;

									} else {

										SDLActivity.egpPauseRendering(false);
										SDLActivity.mAudioTrack.play();

									}

									mIsDoingPlayPause.set(false);

								}

							}, 200);

						} else {

							sendCmd(33274);
							mIsDoingPlayPause.set(false);

						}
						break;

					case E_PM_PAUSE:
						// Before resuming, the disc id is read again. If either id is null or they
						// differ, the disc counts as changed: playback stops, later events are
						// skipped, and 32779 shows the insert-disc error dialog.
						String curDiscId = getDiscId(mServerIP);
						if (mDiscId == null || curDiscId == null
								|| mDiscId.compareTo(curDiscId) != 0) {
							/*
							 * step 1: stop play and close av stream stop av stream & close device.
							 * assume that vsf read asynchronously while playbackmode = stop.
							 */
							egpStop();

							/* step 2: skip subsequent events */
							mIsForceSkipEvents = true;
							mIsUserPause = false;

							SDLActivity.mMyThis.sendCmd(32779);

							mIsDoingPlayPause.set(false);
							return;
						}

						// Mirror of the pause path: resume first, and 200 ms later either confirm
						// PLAY with the pause icon or undo by pausing audio and rendering again.
						if (SDLActivity.egpPause(false) == 0) { // resum
																// success

							SDLActivity.egpPauseRendering(false);
							SDLActivity.mAudioTrack.play();

							mMsgHandler.postDelayed(new Runnable() {

								@Override
								public void run() {

									if (EPlaybackMode.getEnumOf(SDLActivity.egpGetPlaybackMode()) == EPlaybackMode.E_PM_PLAY) {

										mPlayBtn.setImageResource(R.drawable.ic_pause);
										mIsUserPause = false;

									} else {

										SDLActivity.mAudioTrack.pause();
										SDLActivity.egpPauseRendering(true);

									}

									mIsDoingPlayPause.set(false);

								}

							}, 200);

						} else {

							sendCmd(33274);
							mIsDoingPlayPause.set(false);

						}
						break;

					default:
						break;
					}
				}

			}
			else if (viewId == R.id.fwdJumpBtn || viewId ==R.id.bwdJumpBtn) {
				setControlPanelVisible(true);
				unhideNavBar();
				final int nPbMode = SDLActivity.egpGetPlaybackMode();

				// Times are in milliseconds, and the jump gaps are seconds multiplied by 1000.
				JTimeCode gpiTimeCode = new JTimeCode();
				if (SDLActivity.egpGetTimeCode(gpiTimeCode) == 0) {
					long destTime = gpiTimeCode.mElapseTime;
					if (viewId == R.id.fwdJumpBtn) {
						int fwdTimeGap = mSkuInstance.getForwardJumpTimeGap();
						if(fwdTimeGap>0) {
							// Example: elapsed 60000 with a gap of 10 gives 70000; with a total of
							// 65000 it is clamped to 63500, stopping 1.5 s before the end.
							long jumpFwdTime = gpiTimeCode.mElapseTime + (fwdTimeGap * 1000);

							if (jumpFwdTime > (gpiTimeCode.mTotalDuration - 1500)) {
								jumpFwdTime = gpiTimeCode.mTotalDuration - 1500; // avoiding direct to end case.
							}
							
						destTime = jumpFwdTime;
						}						          
					} else {
						int bwdTimeGap = mSkuInstance.getBackwardJumpTimeGap();
						if(bwdTimeGap>0) {
							// Example: elapsed 4000 with a gap of 10 gives -6000, which is clamped
							// to 0.
							long jumpBwdTime = gpiTimeCode.mElapseTime - (bwdTimeGap * 1000);
							if (jumpBwdTime < 0) {
								jumpBwdTime = 0;
							}
						destTime = jumpBwdTime;
						}
					}

					// No seek happens when the target equals the current time, for instance when
					// jumping back at 0 or when the gap is not positive. The seek runs on a worker
					// thread; a failure hides the loading dialog and shows the sign, and success
					// from pause resumes playback.
					if(destTime != gpiTimeCode.mElapseTime) {
						sendCmd(33270, (1), 0);
						final long destTimeTmp = destTime;	
						new Thread(new Runnable() {
	                    	@Override
	                        public void run() {
	                            if (SDLActivity.egpTimeSeek2(destTimeTmp) < 0) {
	                                sendCmd(33270, (0), 0);
	                                sendCmd(33274);
	                            } else {
	                                if (EPlaybackMode.getEnumOf(nPbMode) == EPlaybackMode.E_PM_PAUSE) {
	                                    mAudioTrack.flush();    // flush audio pcm data
	                                    mIsUserPause = false;
	                                    SDLActivity.egpPauseRendering(false);    // resume rendering
	                                    mAudioTrack.play();     // resume audio
	                                }
	                            }
	                        }
	                    }).start();
					}
				} else {
					sendCmd(33274);
				}

			}
			else if (viewId  ==R.id.prevBtn || viewId == R.id.nextBtn) {
				setControlPanelVisible(true);
				unhideNavBar();
				final EPlaybackMode ePlaybackMode = EPlaybackMode.getEnumOf(SDLActivity.egpGetPlaybackMode());

				// Chapter steps are tried only while playing or paused; a return of 0 shows the
				// loading dialog and, from pause, resumes audio and rendering.
				if (ePlaybackMode == EPlaybackMode.E_PM_PLAY || ePlaybackMode == EPlaybackMode.E_PM_PAUSE) {
					int rtnVal= 0;

					if (R.id.prevBtn == view.getId()) {
						rtnVal= egpPrevChapter();
					} else {
						rtnVal = egpNextChapter();
					}

					if (rtnVal==0) {
						sendCmd(33270, (1), 0);
						if (ePlaybackMode == EPlaybackMode.E_PM_PAUSE) {
							mAudioTrack.flush(); // flush audio pcm data
							mIsUserPause = false;
							SDLActivity.egpPauseRendering(false); // resume rendering
							mAudioTrack.play(); // resume audio
						}
					} else {
						sendCmd(33274);
	                }
				}
			}
			else if (viewId == R.id.adoBtn) {
				setControlPanelVisible(true);
				unhideNavBar();

				// The audio radio ids are stream indices, so the checked id goes straight to
				// egpAudioStreamChange.
				JAudioStatus gpiAudioStat = new JAudioStatus();
				if (SDLActivity.egpGetAudioStatus(gpiAudioStat) == 0) {
					if (gpiAudioStat.mLangInfo != null) {
						final SmiScrollAlertDlg adoScrolAlertDlg = new SmiScrollAlertDlg(JUSBSDLActivity.this);
						final RadioGroup grp = makeAdoRadioGroup(gpiAudioStat, adoScrolAlertDlg.addScrollableRadioGroup());
						grp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							public void onCheckedChanged(RadioGroup group, int checkedId) {
								if (SDLActivity.egpAudioStreamChange(checkedId) < 0) { // AUDIO_STREAM_ERROR case
									sendCmd(33274);
								}
								adoScrolAlertDlg.dismiss();
							}
						});

						adoScrolAlertDlg.setTitle(R.string.audioDialogTitle);
						adoScrolAlertDlg.setCancelable(true);
						adoScrolAlertDlg.setCanceledOnTouchOutside(true);
						adoScrolAlertDlg.show();
					}
				}			
			}
			else if (viewId == R.id.spicBtn) {
				setControlPanelVisible(true);
				unhideNavBar();

				final JSpicStatus gpiSpicStat = new JSpicStatus();
				if (SDLActivity.egpGetSpicStatus(gpiSpicStat) == 0) {
					if (gpiSpicStat.mLangInfo != null) {
						final SmiScrollAlertDlg spicScrolAlertDlg = new SmiScrollAlertDlg(JUSBSDLActivity.this);
						final RadioGroup grp = makeSpicRadioGroup(gpiSpicStat, spicScrolAlertDlg.addScrollableRadioGroup());
						grp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							public void onCheckedChanged(RadioGroup group, int checkedId) {

								// The disable button's id equals the length of mLangInfo, so that
								// id sends the disabled stream id with flag 0; any other id is a
								// stream index sent with flag 1.
								if (gpiSpicStat.mLangInfo.length == checkedId) { //disable
									if (SDLActivity.egpSpicStreamChange(DISABLED_SPIC_SID, 0) < 0) { // SUBP_STREAM_ERROR case
										sendCmd(33274);
									}
								} else if (SDLActivity.egpSpicStreamChange(checkedId , 1) < 0) { // SUBP_STREAM_ERROR case
									sendCmd(33274);
								}

								spicScrolAlertDlg.dismiss();
							}
						});

						spicScrolAlertDlg.setTitle(R.string.subtitleDialogTitle);
						spicScrolAlertDlg.setCancelable(true);
						spicScrolAlertDlg.setCanceledOnTouchOutside(true);
						spicScrolAlertDlg.show();
					}
				}
			}
			else if (viewId == R.id.angleBtn) {
				setControlPanelVisible(true);
				unhideNavBar();

				JAngleStatus gpiAngleStat = new JAngleStatus();
				if (SDLActivity.egpGetAngleStatus(gpiAngleStat) == 0) {
					// The button ids are angle numbers from 1 to the maximum, passed unchanged to
					// egpAngleChange.
					if (gpiAngleStat.mAngleNumMax > 0) { //multi-angle titles case
						final SmiScrollAlertDlg angleScrolAlertDlg = new SmiScrollAlertDlg(JUSBSDLActivity.this);
						final RadioGroup grp = makeAngleRadioGroup(gpiAngleStat, angleScrolAlertDlg.addScrollableRadioGroup());
						grp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							public void onCheckedChanged(RadioGroup group, int checkedId) {
								if (SDLActivity.egpAngleChange(checkedId) < 0) { // ANGLE_ERROR case
									sendCmd(33274);
								}
								angleScrolAlertDlg.dismiss();
							}
						});

						angleScrolAlertDlg.setTitle(R.string.angleDialogTitle);
						angleScrolAlertDlg.setCancelable(true);
						angleScrolAlertDlg.setCanceledOnTouchOutside(true);
						angleScrolAlertDlg.show();
					}
				}
			}
		}
		
	}
	
	/**
	 * Only the end of a drag acts. The bar's raw progress goes to egpTimeSeek on a worker thread;
	 * updateProgress sets that value in thousandths of the duration.
	 */
	private class __JSeekBarChangeListenerImpl implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			setControlPanelVisible(true);
			unhideNavBar();
			
			// The mode is captured before seeking, so a paused playback can be resumed once the
			// seek succeeds.
			final int t_nPlaybackMode = SDLActivity.egpGetPlaybackMode();

			sendCmd(33270,(1),0);
			final long t_lCurrentPosition = seekBar.getProgress();

			new Thread(new Runnable() {
				public void run() {

					if (SDLActivity.egpTimeSeek(t_lCurrentPosition) < 0) { // time_SEEK_ERROR case

						sendCmd(33270,(0),0);
						sendCmd(33274);

					}
					else {
						if (EPlaybackMode.getEnumOf(t_nPlaybackMode) == EPlaybackMode.E_PM_PAUSE) {
							SDLActivity.mAudioTrack.flush();    // flush audio pcm data
							mIsUserPause = false;
							SDLActivity.egpPauseRendering(false);    // resume rendering
							SDLActivity.mAudioTrack.play();     // resume audio

						}
					}

				}
			}).start();

		}
	}
	
    /**
     * UI updates driven by processMsg: updateProgress fills the bar and time labels, and
     * updateControlPanel decides which buttons appear, using engine status, before it shows or
     * hides the panel.
     */
    private class __JGuiUpdateHelper {
    	private String mElapseTimeString = null;
    	private String mDurationTimeString = null;
    	public __JGuiUpdateHelper() {
    	}
    	/**
    	 * Inputs are milliseconds. Example: 90500 and 3600000 give 90 s and 3600 s, progress
    	 * 90*1000/3600 = 25, and labels 00:01:30 and 01:00:00. When curPos is 0 or less, or
    	 * duration is under 1000, the bar is left alone and both labels read 00:00:00.
    	 */
    	public void updateProgress(int curPos, int duration) {
    		int curPosition = 0;
    		int totalTime = 0;
    		if (curPos > 0 && duration >= 1000) {
    			if ( mProgressBar != null ) {
    				curPosition = curPos / 1000;
					totalTime = duration / 1000;
    				int finalPos = (curPosition * 1000) / totalTime;
    				mProgressBar.setProgress(finalPos);
    			}
    		}
			mElapseTimeTextView.setText(__formatTime(mElapseTimeString,
					curPosition));
			mDurationTimeTextView.setText(__formatTime(mDurationTimeString,
					totalTime));
        }
    	/**
    	 * INVISIBLE hides these buttons but keeps their space in the layout, so the other buttons
    	 * do not shift.
    	 */
    	public void updateMenuButton(boolean fSwitch) {
    		if(true == fSwitch)
    			mMenuBtn.setVisibility(View.VISIBLE);
    		else
    			mMenuBtn.setVisibility(View.INVISIBLE);
    	}
    	public void updateAudioButton(boolean fSwitch) {
    		if(true == fSwitch)
    			mAdoSelectBtn.setVisibility(View.VISIBLE);
    		else
    			mAdoSelectBtn.setVisibility(View.INVISIBLE);
    	}
    	public void updateSpicButton(boolean fSwitch) {
    		if(true == fSwitch)
    			mSubSelectBtn.setVisibility(View.VISIBLE);
    		else
    			mSubSelectBtn.setVisibility(View.INVISIBLE);
    	}
    	public void updateAngleButton(boolean fSwitch) {
    		if(true == fSwitch)
    			mAngleSelectBtn.setVisibility(View.VISIBLE);
    		else
    			mAngleSelectBtn.setVisibility(View.INVISIBLE);
    	}
		/**
		 * With true, the buttons are refreshed from the UOP bits and stream counts, then the panel
		 * and nav bar are shown; with false, both are hidden.
		 */
		public void updateControlPanel(boolean fSwitch) {
			if(true == fSwitch) {
				if (SDLActivity.egpIsMenuCallAllowed() > 0) { //for menu call button
					mGuiUpdateHelper.updateMenuButton(true);
				} else{
					mGuiUpdateHelper.updateMenuButton(false);
				}

				JUopStatus gpiUopStat = new JUopStatus();
				SDLActivity.egpGetUopStatus(gpiUopStat);

				boolean fOpEnabled = false;
				// The audio button needs its UOP bit and more than one stream; the subtitle button
				// needs at least one stream; the angle button needs more than one angle.
				if ((gpiUopStat.mUopStatus & mAudioChangeUopMask) == mAudioChangeUopMask) {
					JAudioStatus gpiAudioStat = new JAudioStatus();
					if (SDLActivity.egpGetAudioStatus(gpiAudioStat) == 0) {
						if (gpiAudioStat.mAudioStreamMax > 1) {
							fOpEnabled = true; //for audio button.
						}
					}
				}

				mGuiUpdateHelper.updateAudioButton(fOpEnabled);

				fOpEnabled = false;
				if ((gpiUopStat.mUopStatus & mSpicChangeUopMask) == mSpicChangeUopMask) {
					JSpicStatus gpiSpicStat = new JSpicStatus();
					if (SDLActivity.egpGetSpicStatus(gpiSpicStat) == 0) {
						if (gpiSpicStat.mSpicStreamMax > 0) {
							fOpEnabled = true; //for subtitle button
						}
					}
				}
				mGuiUpdateHelper.updateSpicButton(fOpEnabled);

				fOpEnabled = false;
				if ((gpiUopStat.mUopStatus & mAngleChangeUopMask) == mAngleChangeUopMask) {
					JAngleStatus gpiAngleStat = new JAngleStatus();
					if (SDLActivity.egpGetAngleStatus(gpiAngleStat) == 0) {
						if (gpiAngleStat.mAngleNumMax > 1) {
							fOpEnabled = true; //for angle button.
						}
					}
				}
				mGuiUpdateHelper.updateAngleButton(fOpEnabled);		
				setControlPanelVisible(true);
				unhideNavBar();
			} else {
				setControlPanelVisible(false);
				hideNavBar();
			}
		}
		/**
		 * Splits seconds into hours, minutes and seconds, padding each below 10 with a zero; hours
		 * above 99 keep all their digits, so 360000 gives 100:00:00.
		 */
		private String __formatTime(String build, long second) {
			final int hour = (int) second / 3600;
			final int minute = (int) (second % 3600) / 60;
			final int remain = (int) second % 60;
			return ((hour > 9) ? hour : "0" + hour) + ":"
					+ ((minute > 9) ? minute : "0" + minute) + ":"
					+ ((remain > 9) ? remain : "0" + remain);
		}
	}
    
    /**
     * Shared look for every dialog radio button: white text at size 18.
     */
    private static RadioButton makeRadioButton(Context ctx) {
        final RadioButton retRadioButton = new RadioButton(ctx);
        final float DefaultTextSize = 18;
        retRadioButton.setTextColor(Color.WHITE);
        retRadioButton.setTextSize(DefaultTextSize);
        return retRadioButton;
    }
    
    /**
     * Adds one button per angle with ids from 1 to mAngleNumMax and checks the current angle.
     */
    private RadioGroup makeAngleRadioGroup(JAngleStatus gpiAngleStat, RadioGroup retRadioGrp) {
        for (int i = 1; i <= gpiAngleStat.mAngleNumMax; i++) {
            final RadioButton rb = makeRadioButton(JUSBSDLActivity.this);
            rb.setId(i);
            rb.setText(getResources().getString(R.string.angleNumberMsg)+ i);
            if (gpiAngleStat.mCurrentAngleNum == i) {
                rb.setChecked(true);
            }
            
            retRadioGrp.addView(rb);
        }
        return retRadioGrp;
    }
    
    /**
     * Each mLangInfo int is split into four bytes, lowest first: two language letters, a type
     * byte, and a fourth byte that must be non-zero for the stream to be listed. The button id is
     * the array index, which is also the stream index, so skipped entries leave gaps in the ids.
     */
    private RadioGroup makeAdoRadioGroup(JAudioStatus gpiAudioStat, RadioGroup retRadioGrp) {
        final byte[] pszLang = new byte[4];
        for (int i = 0; i < gpiAudioStat.mLangInfo.length; i++) {
            pszLang[0] = (byte) (gpiAudioStat.mLangInfo[i] & 0xff);
            pszLang[1] = (byte) ((gpiAudioStat.mLangInfo[i] >> 8) & 0xff);
            pszLang[2] = (byte) ((gpiAudioStat.mLangInfo[i] >> 16) & 0xff);
            pszLang[3] = (byte) ((gpiAudioStat.mLangInfo[i] >> 24) & 0xff);
            if (pszLang[3] != (byte) 0) {
                final RadioButton rb = makeRadioButton(JUSBSDLActivity.this);
                rb.setId(i);
                // A numbered label is used instead when the first byte is 0xFF or either of the
                // first two bytes is not a letter.
                if((pszLang[0] != (byte)0xFF) && (Character.isLetter(pszLang[0])) && (Character.isLetter(pszLang[1]))) {
                	String strLang = null;
					try {
						strLang = new String(pszLang, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
                    // Names are shown in English unless the default locale is Japan or Japanese,
                    // in which case that locale is used.
                    final Locale curLocale = Locale.getDefault();
                    Locale displayLocale = Locale.ENGLISH;
                    if(true == curLocale.equals(Locale.JAPAN) || true == curLocale.equals(Locale.JAPANESE)) {
                    	displayLocale = curLocale;
                	}
                	// Only the two letter bytes become the language code; the type byte then
                	// chooses whether a suffix is added.
                	final Locale displayAdostremLanguage = new Locale(strLang.substring(0, 2));
                	final String adoStreamText = displayAdostremLanguage.getDisplayName(displayLocale);
                	if(pszLang[2] == 0x03 || pszLang[2] == 0x04) { // AUDIO_TYPE_VISUALLY_IMPAIR, AUDIO_TYPE_DIRECTOR_COMMENTS
                		rb.setText(adoStreamText + getResources().getString(R.string.directorCommentMsg));
                	} else {
                		rb.setText(adoStreamText);
                	}

                } else {
                    // The fallback label numbers streams from 1, while the id stays the 0-based
                    // index.
                    rb.setText(getResources().getString(R.string.audioTrackMsg) + (i + 1));
                }
                
                if (gpiAudioStat.mCurrentAudioStream == i) {
                    rb.setChecked(true);
                }
                
                retRadioGrp.addView(rb);
            }
        }
        return retRadioGrp;
    }
    
    /**
     * Adds a disable button first, with id equal to the length of mLangInfo, then stream buttons
     * built like the audio ones. A current stream equal to the disabled id is mapped onto that
     * button so it starts checked.
     */
    private RadioGroup makeSpicRadioGroup(JSpicStatus gpiSpicStat, RadioGroup retRadioGrp) {
        int i = 0;
        int nCurrentSPSid = gpiSpicStat.mCurrentSpicStream;
        if (nCurrentSPSid == DISABLED_SPIC_SID) {
            nCurrentSPSid = gpiSpicStat.mLangInfo.length;
        }
        final RadioButton disableRb = makeRadioButton(JUSBSDLActivity.this);
        disableRb.setId(gpiSpicStat.mLangInfo.length);
        disableRb.setText(R.string.disableMsg);
        if(nCurrentSPSid == gpiSpicStat.mLangInfo.length) {
             disableRb.setChecked(true);
        }
        retRadioGrp.addView(disableRb);
        final byte[] pszLang = new byte[4];
        for (i = 0; i < gpiSpicStat.mLangInfo.length; i++) {
            pszLang[0] = (byte) (gpiSpicStat.mLangInfo[i] & 0xff);
            pszLang[1] = (byte) ((gpiSpicStat.mLangInfo[i] >> 8) & 0xff);
            pszLang[2] = (byte) ((gpiSpicStat.mLangInfo[i] >> 16) & 0xff);
            pszLang[3] = (byte) ((gpiSpicStat.mLangInfo[i] >> 24) & 0xff);
            if (pszLang[3] != (byte) 0) {
                final RadioButton rb = makeRadioButton(JUSBSDLActivity.this);
                rb.setTextColor(Color.WHITE);
                rb.setTextSize(18); // text size for sub pi menu
                rb.setId(i);
                if((pszLang[0] != (byte)0xFF) && (Character.isLetter(pszLang[0])) && (Character.isLetter(pszLang[1]))) {
                	String strLang = null;
					try {
						strLang = new String(pszLang, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
                    final Locale curLocale = Locale.getDefault();
                    Locale displayLocale = Locale.ENGLISH;
                    if(true == curLocale.equals(Locale.JAPAN) || true == curLocale.equals(Locale.JAPANESE)) {
                    	displayLocale = curLocale;
                	}
                	final Locale displaySubpstremLanguage = new Locale(strLang.substring(0, 2));
                	final  String subpstremText = displaySubpstremLanguage.getDisplayName(displayLocale);  
    	        	// The type byte adds a size suffix, a caption suffix or a commentary suffix,
    	        	// or both for the combined cases; any other type shows only the language name.
    	        	switch (pszLang[2]) {
	                    case 0x02: // SUBP_TYPE_LARGE
	                    	rb.setText(subpstremText + getResources().getString(R.string.bigMsg));
	                        break;
	                    case 0x05: //SUBP_TYPE_CAPTION
	                        rb.setText(subpstremText + getResources().getString(R.string.closedCaptionMsg));
	                        break;
	                    case 0x06: // SUBP_TYPE_BIG_CAPTION
	                    	rb.setText(subpstremText + getResources().getString(R.string.bigMsg) + 
	                    			getResources().getString(R.string.closedCaptionMsg));
	                        break;
	                    case 0x07:
	                        rb.setText(subpstremText + getResources().getString(R.string.closedCaptionMsg));
	                        break;
	                    case 0x0d: //SUBP_TYPE_NORMAL_DIRECTOR
	                    case 0x0f:
	                        rb.setText(subpstremText + getResources().getString(R.string.directorCommentMsg));
	                        break;
	                    case 0x0e: //SUBP_TYPE_LARGE_DIRECTOR
	                        rb.setText(subpstremText + getResources().getString(R.string.bigMsg) + getResources().getString(R.string.directorCommentMsg));
	                        break;
	                    default:
	                        rb.setText(subpstremText);
	                        break;
    	        	}
                } else {
                    rb.setText(getResources().getString(R.string.subtitleStreamMsg) + (i + 1));
                }
                
                if (nCurrentSPSid == i) {
                    rb.setChecked(true);
                }
                
                retRadioGrp.addView(rb);
            }
        }
        return retRadioGrp;
    }

    /**
     * Synchronized, and does nothing when the SKU does not allow it. The changed event registers a
     * battery receiver once, so repeat calls are ignored; the unregister event removes it and
     * clears the field. processMsg starts it when the disc opens, and onDestroy stops it.
     */
    private synchronized void OnHandleBatteryEvent(EBatteryEvent event) {
        if (!mSkuInstance.allowHandleBattery()) {
            return;
        }

        switch (event) {
        case E_BATTERY_CHANGED_EVENT:
       		if (mBatteryLevelRecv != null) {
        		break;
        	}
        	mBatteryLevelRecv = new BroadcastReceiver() {
        		public void onReceive(Context context, Intent intent) {
        			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
        				int rawlevel = intent.getIntExtra("level", -1);        				
        				int scale = intent.getIntExtra("scale", -1);
        				// Example: level 25 with scale 100 gives 0.25, which is below 0.3, so the
        				// low-battery message is posted once.
        				float level = (float) rawlevel / scale;
        				if (level < MIN_BATTERY_LEVEL && !m_bAlreadyPopLowBatteryMessage) {
							m_bAlreadyPopLowBatteryMessage = true;
                            mMsgHandler.sendEmptyMessage(33273);
        					mLog.w(mLogTag, "battery percentage: " + level);
        				} else {
        					mLog.d(mLogTag, "battery percentage: " + level);
        				}
        			}
        		}
        	};

			IntentFilter broadcastFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        	registerReceiver(mBatteryLevelRecv, broadcastFilter);
        	break;
        case E_BATTERY_UNREGISTER_EVENT:
        	if (mBatteryLevelRecv != null) {
        		unregisterReceiver(mBatteryLevelRecv);
            	mBatteryLevelRecv = null;
    		    mLog.d(mLogTag, "battery unregister");
        	}
    		break;
    	default:
    		break;
        }
    }

    /**
     * Shows the low-battery warning with one button that only closes the dialog.
     */
    private synchronized void OnHandleBatteryMesage() {
        mLog.d(mLogTag, "OnHandleBatteryMesage: " + getResources().getString(R.string.batteryPoor));

        final SmiAlertDlg batteryAlertDlg = new SmiAlertDlg(JUSBSDLActivity.this);
        batteryAlertDlg.setMessage(getResources().getString(R.string.batteryPoor));

        batteryAlertDlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yesBtn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        batteryAlertDlg.show();
    }

	/**
	 * Handles codes posted by the engine callbacks and by this class, on the handler's thread. It
	 * returns true for the codes handled here; unknown codes go to the superclass, and its result
	 * is returned.
	 */
	@Override
	protected boolean processMsg(Message msg) {
		boolean bRtn = true;
		int msmsgcode = msg.what;
		int msparam1 = msg.arg1;
		int msparam2 = msg.arg2;
		switch(msmsgcode) {
		case 32778:
			mLog.i(mLogTag, "msgcode_SERVER_ERROR");

			__showErrDialog(getResources().getString(R.string.serverErrorMsg) + getResources().getString(R.string.restartRetryMsg));

			break;
		case 32777:
			mLog.i(mLogTag, "msgcode_AUTO_STOP");

			finish();
			break;
		case 32779:
			mLog.i(mLogTag, "msgcode_READ_ERROR");
			
			__showErrDialog(getResources().getString(R.string.insertDVDMsg));
			
			break;
		case 32773:
			mLog.i(mLogTag, "msgcode_PLAY_OPEN_COMPLETED");

			// The bookmark file is used up: when it exists, playback jumps to it and the file is
			// deleted, so the next onStop writes a fresh one.
			if(null != mBookmark) {
				File f = new File(mBookmark);
				mLog.d(mLogTag, f.getPath() + " exist:" + f.exists());
				if (true == f.exists()) {
					egpBookmarkPlay(f.getPath());
					f.delete();
				}
			}
			
			OnHandleBatteryEvent(EBatteryEvent.E_BATTERY_CHANGED_EVENT);
			break;
		case 32781:
			mLog.i(mLogTag, "msgcode_SERVER_LOST");
			
			__showErrDialog(getResources().getString(R.string.serverErrorMsg) + getResources().getString(R.string.restartRetryMsg));
			
			break;
		case 32782:
			mLog.i(mLogTag, "msgcode_DVD_REGION_ERROR");
			
			__showErrDialog(getResources().getString(R.string.regionMismatchMsg1) + getResources().getString(R.string.cannotChangeRegionMsg2));
			
			break;
		case 32780:
			{
				mLog.i(mLogTag, "msgcode_VIDEO_PRESENTATION_STARTS");

				sendCmd(33270, (0), 0); // hide loading dialog

				// Outside the title domain, the control panel is hidden as soon as the video
				// starts.
				boolean fIsNotTitleDomain = ((EDvdDomain.getEnumOf(egpGetPlaybackDomain()) != EDvdDomain.E_DOM_TITLE) ? true : false);
				if (fIsNotTitleDomain) {
					sendCmd(33268, (0), 0); // hide control panel
				}

				break;
			}
		case 32783:
			{
				mLog.i(mLogTag, "msgcode_DVD_DOMAIN_CHANGE");
				EDvdDomain dvdDomain = EDvdDomain.getEnumOf(egpGetPlaybackDomain());

				// The remote pane is hidden whenever the new domain is neither of the two menu
				// domains.
				if ((mRmCtrlPane != null)&&(dvdDomain != EDvdDomain.E_DOM_VMGM && dvdDomain != EDvdDomain.E_DOM_VTSM) ) {
					mRmCtrlPane.setVisibility(View.INVISIBLE);
				}
				
				if(mSkuInstance.isCardboardDisplayEnabled()) {
					// Cardboard mode resets to off in menu, invalid and stop domains, and the icon
					// follows.
					if(dvdDomain==EDvdDomain.E_DOM_VMGM || dvdDomain==EDvdDomain.E_DOM_VTSM
							|| dvdDomain==EDvdDomain.E_DOM_INVALID || dvdDomain==EDvdDomain.E_DOM_STOP)
					{//reset cardboard viewer
						m_nCardboardPresentType = -1;	
						m_nCardboardGlassType = 0;
						egpEnableCardboardView(false, -1, m_fScreenWidthInMeters, m_fScreenHeightInMeters, m_nCardboardGlassType);

						if(mCardboardBtn!=null)
						    mCardboardBtn.setImageResource(R.drawable.ic_cardboard_disable);
					}
				}	
				break;
			}
		case 32775:
			mLog.i(mLogTag, "msgcode_DESTROY_ACTIVITY");
			
			finish();
			break;
		case 32776:
			mLog.i(mLogTag, "msgcode_CHAPTER_CHANGE");
			break;
		case 33270: { // loading dialog
				// A non-zero arg1 shows the loading dialog, creating it only once and making it
				// impossible to cancel; zero dismisses it if it is showing.
				if (msparam1 != 0) {
					if (mLoadingDialog == null) {
						mLoadingDialog = new SmiProgressDlg(this);
						mLoadingDialog.setMessage(getResources().getString(R.string.loadingMsg));
						mLoadingDialog.setIndeterminate(true);
						mLoadingDialog.setCancelable(false);
					}
					mLoadingDialog.show();
				}
				else if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				break;
			}
		case 32774: {
			mLog.i(mLogTag, "DVD region error");
			if (mServerIP != null) {
				// arg2 shifted right by 8 is the number of changes left, and its low byte is the
				// mask of allowed regions; for example 0x0305 means 3 changes left with regions 1
				// and 3 allowed.
				int remainingChangeables = msparam2 >> 8;
				if (remainingChangeables > 0) {
					__showRegionChangeDialog(msparam1, msparam2);
				} else {
					__showCannotChangeRegionDialog();
				}
			}
			break;
		}
		// arg1 is elapsed and arg2 is total time, both in milliseconds; each progress update also
		// sets the pause icon.
		case 32769: // playback progress
			if (mGuiUpdateHelper != null)
				mGuiUpdateHelper.updateProgress(msparam1, msparam2);
			if (mPlayBtn != null)
				mPlayBtn.setImageResource(R.drawable.ic_pause);
			break;
		case 33268: // control panel
			mGuiUpdateHelper.updateControlPanel(msparam1 != 0);
			break;
		// In the title domain, a hidden panel makes egpSelect try the two arguments and activate
		// on success, or shows the panel on failure; a visible panel is hidden. In menu domains
		// the panel is hidden, select and activate are tried, and on failure the remote pane
		// toggles. Other domains show the "not allowed" sign.
		case 33269: {
				EDvdDomain dvdDomain = EDvdDomain.getEnumOf(egpGetPlaybackDomain());
				boolean isTitleDomain = ((dvdDomain == EDvdDomain.E_DOM_TITLE) ? true : false);

				if (isTitleDomain) {
					if (mControlPanel != null) {
						if (mControlPanel.getVisibility() == View.INVISIBLE) {
							if (SDLActivity.egpSelect(msparam1, msparam2) == 0) {
								SDLActivity.egpActivate(msparam1, msparam2);
							}
							else {
								sendCmd(33268, (1), 0); // show control panel
							}
						}
						else {
							sendCmd(33268, (0), 0); // hide control panel
						}
					}
				}
				else {
					if (View.INVISIBLE != mControlPanel.getVisibility()) {
						sendCmd(33268, (0), 0); // hide control panel
					}

					if ( (dvdDomain == EDvdDomain.E_DOM_VMGM) || (dvdDomain == EDvdDomain.E_DOM_VTSM) ) {
						if (SDLActivity.egpSelect(msparam1, msparam2) == 0) {
							SDLActivity.egpActivate(msparam1, msparam2);
						}
						else if (mRmCtrlPane != null) {
							int visibility = View.VISIBLE;
							if (mRmCtrlPane.getVisibility() == View.VISIBLE) {
								visibility = View.INVISIBLE;
							}

							mRmCtrlPane.setVisibility(visibility);	
						}
					}
					else {
						sendCmd(33274);
					}
				}

				break;
			}
		case 33272: // playback stopped on external display
			if (mSkuInstance.getExternalDisplayPolicy() == SkuBase.EXTDISP_STOP_IF_DETECTED) {
				__showErrDialog(getResources().getString(R.string.stopOnExtDisp));
			}
			break;
		case 33273: // low battery
			OnHandleBatteryMesage();
			break;
		case 33274: // operation not allowed
			setNowAllowedSignVisible(true);
			break;
			default:
				mLog.e(mLogTag, "unknow SDL message " + msg.what);
				bRtn = super.processMsg(msg);
				break;
		}
		
		return bRtn;
	}

    /**
     * Shows one error dialog at a time; its only button closes the activity.
     */
    private void __showErrDialog(String errMsg) {

		if( m_bIsShowingErrDialog==true )
		    return;

        m_bIsShowingErrDialog = true;

        final SmiAlertDlg errAlertDlg = new SmiAlertDlg(JUSBSDLActivity.this);
		errAlertDlg.setMessage(errMsg);
        errAlertDlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yesBtn),
                                           new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
					m_bIsShowingErrDialog = false;
                }
            });
        errAlertDlg.show();
    }
    
    /**
     * Used when no region changes remain: the button sets mRegion to 0, wakes every thread waiting
     * on mLock, and posts 32775, which finishes the activity.
     */
    private void __showCannotChangeRegionDialog() {
        final SmiAlertDlg regionChangeAlertDlg = new SmiAlertDlg(JUSBSDLActivity.this);
        regionChangeAlertDlg.setMessage(getResources().getString(R.string.cannotChangeRegionMsg1) + getResources().getString(R.string.cannotChangeRegionMsg2));
        regionChangeAlertDlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yesBtn), 
        		new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			mRegion = 0;
			synchronized (mLock) {
				mLock.notifyAll();
			}
			mMsgHandler.sendEmptyMessage(32775);
		}
		});
        regionChangeAlertDlg.show();
    }
    
    /**
     * Second confirmation of the chosen region. Yes stores it in mRegion and notifies mLock; No
     * stores 0, notifies, and posts 32775 to finish. The message shows remainingChangeables - 1,
     * the count left after this change, and the dialog cannot be cancelled, so one of the two
     * buttons must be pressed.
     */
    private void __showDoubleConfrimRegionSetDialog(final int remainingChangeables, final int targetRegion) {
        DialogInterface.OnClickListener RGCListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    dialog.dismiss();
                    mRegion = targetRegion;
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    dialog.dismiss();
                    mRegion = 0;
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
    				mMsgHandler.sendEmptyMessage(32775);
                    break;
                        }
                    }
                }
            };

        final SmiAlertDlg regionChangeAlertDlg = new SmiAlertDlg(JUSBSDLActivity.this);
        regionChangeAlertDlg.setMessage(getResources().getString(R.string.regionChangeConfirmMsg1) + targetRegion + 
                                        getResources().getString(R.string.regionChangeConfirmMsg2) +(remainingChangeables-1) + 
                                        		getResources().getString(R.string.regionChangeConfirmMsg3));
        regionChangeAlertDlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yesBtn), RGCListener);
        regionChangeAlertDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.noBtn), RGCListener);
        regionChangeAlertDlg.setCancelable(false);
        regionChangeAlertDlg.show();
    }
    
    /**
     * Sized at half the width and 40% of the height of the visible window frame. Each radio choice
     * stores its id, which is the region number, in mRegion and enables OK. OK opens the second
     * confirmation; No sets mRegion to 0 and notifies mLock without finishing.
     */
    private void __showRegionChangeDialog(int currentRegion, int regionInfo) {
        final int remainingChangeables = (regionInfo >> 8);
        Rect rectangle = new Rect();
        Window window = JUSBSDLActivity.this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        final SmiScrollAlertDlg regionChangeScrolAlertDlg = new SmiScrollAlertDlg(JUSBSDLActivity.this,(int)(rectangle.width()*0.5f), (int)(rectangle.height()*0.4f));             
        TextView textView = regionChangeScrolAlertDlg.addTextView();
        textView.setText(getResources().getString(R.string.regionMismatchMsg1) + remainingChangeables + 
				getResources().getString(R.string.regionMismatchMsg2) +
				getResources().getString(R.string.regionMismatchMsg3));
        final RadioGroup grp = makeRegionRadioGroup(currentRegion, regionInfo & 0xff, remainingChangeables, regionChangeScrolAlertDlg.addScrollableRadioGroup());
        grp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                //When choosed any radio button
                if(regionChangeScrolAlertDlg!=null) {
                    mRegion = checkedId;
                    regionChangeScrolAlertDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        DialogInterface.OnClickListener RGCListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    dialog.dismiss();
                    __showDoubleConfrimRegionSetDialog(remainingChangeables, mRegion);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    dialog.dismiss();
                    mRegion = 0;
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                break;
                        }
                    }
                }
            };

        regionChangeScrolAlertDlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yesBtn), RGCListener);
        regionChangeScrolAlertDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.noBtn), RGCListener);
        regionChangeScrolAlertDlg.setCancelable(false);
        regionChangeScrolAlertDlg.show();            
        // OK stays disabled until the radio listener enables it on the first choice.
        regionChangeScrolAlertDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }
    
    private RadioGroup makeRegionRadioGroup(int currentRegion, int enabledRegions, int remainingChangeables, RadioGroup retRadioGrp) {
        // Bit i of the mask stands for region i+1. Button ids are set to the region numbers 1 to
        // 8, so the id from the checked listener is stored in mRegion as is. Regions that are not
        // allowed are greyed and cannot be clicked. Among those, the player's current region is
        // pre-checked and marked as current.
        for (int i = 0; i < 8; i++) {
            final RadioButton rb = makeRadioButton(JUSBSDLActivity.this);
            rb.setId(i + 1);
            // With no changes left, every button falls into the disabled branch, leaving only the
            // current region marked.
            if (((((1 << i) & enabledRegions) > 0) && (remainingChangeables > 0))) {
                rb.setEnabled(true);
                rb.setClickable(true);
                rb.setText(getResources().getString(R.string.regionNumMsg) + (i + 1));
            } else {
                rb.setEnabled(false);
                rb.setClickable(false);
                if (currentRegion == (i + 1)) {
                    rb.setChecked(true);
                    rb.setText(getResources().getString(R.string.regionNumMsg) + (i + 1) + getResources().getString(R.string.currentMsg));
                } else {
                    rb.setText(getResources().getString(R.string.regionNumMsg) + (i + 1));
                }
                
                rb.setTextColor(Color.DKGRAY);
            }
            
            retRadioGrp.addView(rb);
        }
        return retRadioGrp;
    }

	/**
	 * Clears the shared fields so that this instance starts with no render thread and no pending
	 * pause or skip flags before onCreate sets mMyThis.
	 */
	private void __initializeVariables() {
		mMyThis = null;
		mVideoSurface = null;

		// Main components
		mSDLVdoRenderThread = null;

		mIsForceSkipEvents = false;
		mIsUserPause = false;
		mIsPlaybackPage = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mLog.i(mLogTag, "onCreate():" + this);

		mIsUSBMode = true;

		super.onCreate(savedInstanceState);

		__initializeVariables();

		// var init
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// The PATH extra is stored in mServerIP and used by egpOpen and getDiscId.
			mServerIP = extras.getString("PATH");
			mBookmark = extras.getString("Bookmark");
		}

		mMyThis = this;

		// hide title bar 
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Must come before the gesture detector, which receives mControlPanel.
		__setupGUI();

		mGestureDetector = new GestureDetector(JUSBSDLActivity.this, new JUSBOnGestureListener(mControlPanel));

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		mDisplayManager = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);

		// Fills the display sizes again; on API below 19 __setupGUI did not, so this is where the
		// drag bounds are first set.
		getDisplaySize();

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SHUTDOWN);
		intentFilter.addAction("android.intent.action.QUICKBOOT_POWEROFF");

		registerReceiver(mBroadcastRecv, intentFilter);

		// Call-state listener, registered in onStart and removed in onStop. Off-hook pauses the
		// engine, audio and rendering if playing and not paused by the user. Idle, while the
		// activity is resumed, paused or restarted, resumes everything; after a user pause it only
		// renders for 100 ms and then stops rendering again. Ringing does nothing.
		mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String ignored) {
				switch (state) {
					case TelephonyManager.CALL_STATE_RINGING : {
					 	 /*NIL*/
						break;
					 }

					case TelephonyManager.CALL_STATE_OFFHOOK: {
						if (!mIsUserPause) {
							final EPlaybackMode ePlaybackMode = EPlaybackMode.getEnumOf(SDLActivity.egpGetPlaybackMode());
							if (ePlaybackMode == EPlaybackMode.E_PM_PLAY) {
								SDLActivity.egpPause(true);
								if (SDLActivity.mAudioTrack != null) {
									SDLActivity.mAudioTrack.pause();
								}
								SDLActivity.egpPauseRendering(true);
							}
						}
						break;
					}

					case TelephonyManager.CALL_STATE_IDLE: {
						final EActivityState eActivityState = SDLActivity.mActivityFsm.GetCurrentState();
						if (eActivityState == EActivityState.E_AS_ONRESUME
							|| eActivityState == EActivityState.E_AS_ONPAUSE
							|| eActivityState == EActivityState.E_AS_ONRESTART)
						{
							if (!mIsUserPause) {
								SDLActivity.egpPause(false);
								if (SDLActivity.mAudioTrack != null) {
									SDLActivity.mAudioTrack.play();
								}
								SDLActivity.egpPauseRendering(false);
							}
							else {
								SDLActivity.egpPauseRendering(false);
								mMsgHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										SDLActivity.egpPauseRendering(true);
									}
								}, 100);
							}
						}

						break;
					}

					default : {
		            		break;
					}
				}
			}
		};

		// state transfer command
		mActivityFsm.SetCurrentState(EActivityState.E_AS_ONCREATE);

		// Recorded here for the disc-change check in the resume path.
		mDiscId = getDiscId(mServerIP);

	   	// Closes and empties every IO table entry before playback opens.
	   	for (int index = 0; index < mIOTable.size(); index++) {
	   	    mIOTable.valueAt(index).Close();
	   	}

	   	mIOTable.clear();
	}

	@Override
	public void onStart() {
		mLog.i(mLogTag, "onStart()");
		super.onStart();

		// Showing the panel and nav bar here restarts both auto-hide timers each time the activity
		// becomes visible.
		setControlPanelVisible(true);
		unhideNavBar();

		mActivityFsm.SetCurrentState(EActivityState.E_AS_ONSTART);

		// Call-state callbacks run from here until onStop. Android 12 and later refuse them to an
		// app that targets it without READ_PHONE_STATE; playback then goes on through calls.
		try {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {
			mLog.e(mLogTag, "call states refused: " + e);
		}
	}

	/**
	 * Resumes engine, audio and rendering unless the user had paused; in that case it only renders
	 * for 100 ms and then stops rendering again.
	 */
	@Override
	public void onRestart() {
		mLog.i(mLogTag, "onRestart()");
		super.onRestart();

		mActivityFsm.SetCurrentState(EActivityState.E_AS_ONRESTART);

		if (!mIsUserPause) {
			egpPause(false);

			if(mAudioTrack != null) {
            	mAudioTrack.play();             
			}

			egpPauseRendering(false);
		}
		else {
			egpPauseRendering(false);
			mMsgHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SDLActivity.egpPauseRendering(true);
				}
			}, 100);
		}
	}

    /**
     * Starts the display listener, ads and the accelerometer; onPause undoes each of them.
     */
    @Override
	protected void onResume() {
    	mLog.i(mLogTag, "onResume()");
        super.onResume();

		if (mDisplayManager != null) {
			mDisplayManager.registerDisplayListener(mDisplayListener, null);
		}

		resumeAd();

		__enableSensor(true);

		mActivityFsm.SetCurrentState(EActivityState.E_AS_ONRESUME);

	}

	@Override
	protected void onPause() {
    	mLog.i(mLogTag, "onPause()");
		super.onPause();

		if (mDisplayManager != null) {
			mDisplayManager.unregisterDisplayListener(mDisplayListener);
		}

		pauseAd();

		__enableSensor(false);

		mActivityFsm.SetCurrentState(EActivityState.E_AS_ONPAUSE);
	}

    /**
     * Stops call-state callbacks, saves the bookmark, and pauses engine, audio and rendering if
     * playing without a user pause. ONSTOP is recorded after super.onStop, and the screen-off
     * receiver checks for that state.
     */
    @Override
    protected void onStop() {
   	mLog.i(mLogTag, "onStop()");

   	mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

	if(mBookmark != null) {
		SDLActivity.egpBookmarkSave(mBookmark);
	}

	if(!mIsUserPause)
	{
		final EPlaybackMode t_eOldPlaybackMode = EPlaybackMode.getEnumOf(egpGetPlaybackMode());
		if(t_eOldPlaybackMode == EPlaybackMode.E_PM_PLAY)
		{
			egpPause(true);
			if(mAudioTrack != null) {
				mAudioTrack.pause();
			}

			egpPauseRendering(true);
		}
	}

	super.onStop();

	mActivityFsm.SetCurrentState(EActivityState.E_AS_ONSTOP);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mLog.i(mLogTag, "onWindowFocusChanged(): " + hasFocus);
    }

    /**
     * nativeLowMemory is called only once the render thread has run nativeInit.
     */
    @Override
    public void onLowMemory() {
   	mLog.i(mLogTag, "onLowMemory()");
        super.onLowMemory();
        if (mIsSdlInited) {
	    nativeLowMemory();
	}
    }

    /**
     * Dismisses the loading dialog, stops the engine and joins the render thread, then releases
     * ads and receivers, clears mMyThis, and records ONDESTROY.
     */
    @Override
    public void onDestroy() {
   	mLog.i(mLogTag, "onDestroy()");
		super.onDestroy();

		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}

		__handleDestroy();

		destroyAd();

		unregisterReceiver(mBroadcastRecv);

		OnHandleBatteryEvent(EBatteryEvent.E_BATTERY_UNREGISTER_EVENT);

		mMyThis = null;

		// state transfer command
		mActivityFsm.SetCurrentState(EActivityState.E_AS_ONDESTROY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on the activity goes to the gesture detector built around the control panel.
        return mGestureDetector.onTouchEvent(event);
    }

	/**
	 * Reuses one runnable and removes any pending post before posting again, so only the latest
	 * delay hides the nav bar.
	 */
	protected void delayedHideNavBar(long delayMills) {
		if(mAutoHideNavBar!=null)
			mMsgHandler.removeCallbacks(mAutoHideNavBar);

		if(mAutoHideNavBar==null)
			mAutoHideNavBar = new Runnable() {
				public void run()
				{
					hideNavBar();
				}
			};

        mMsgHandler.postDelayed(mAutoHideNavBar, delayMills);
    }
    
    /**
     * Four SKU codes get a different exit prompt; all other SKUs use the superclass message.
     */
    @Override
    protected int getExitConfirmMsgId() {
    	String skuCode = mSkuInstance.getSkuCode(); 
    	if(skuCode.compareTo("LonelyMountain") == 0 ||
    	   skuCode.compareTo("Rivendell") == 0 ||
    	   skuCode.compareTo("Dalaran") == 0 ||
    	   skuCode.compareTo("Mirkwood") == 0)
    	{
    		return  R.string.pressAgain2HomeToast;
    	} else {
    		return super.getExitConfirmMsgId();
    	}
    }

	/**
	 * Showing restarts the auto-hide timer; hiding cancels it. When the timer fires, its runnable
	 * also hides the ad view.
	 */
	private void setControlPanelVisible(boolean visible) {
		if (mControlPanel != null) {
			if (true == visible) {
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
	 * Same timer pattern as the control panel, using the shorter sign delay.
	 */
	private void setNowAllowedSignVisible(boolean visible) {
		if (mUopNotAllowed != null) {
			if (true == visible) {
				mUopNotAllowed.setVisibility(View.VISIBLE);
				mMsgHandler.removeCallbacks(mUopNotAllowedAutoHideRunnable);
				mMsgHandler.postDelayed(mUopNotAllowedAutoHideRunnable, mForbidSignAutoHideTime);
			}
			else {
				mUopNotAllowed.setVisibility(View.INVISIBLE);
				mMsgHandler.removeCallbacks(mUopNotAllowedAutoHideRunnable);
			}
		}
	}

	private Runnable mControlPanelAutoHideRunnable = new Runnable() {
		public void run()
		{
			if (mControlPanel != null) mControlPanel.setVisibility(View.INVISIBLE);
			JUSBSDLActivity.this.setAdVisibility(View.INVISIBLE);
		}
	};
	
	private Runnable mUopNotAllowedAutoHideRunnable = new Runnable() {
		public void run()
		{
			if (mUopNotAllowed != null) mUopNotAllowed.setVisibility(View.INVISIBLE);
		}
	};

	private Runnable mAutoHideNavBar = null;

	/**
	 * On API 19 and later, the immersive flags hide both the navigation and the status bar; older
	 * versions fall back to low-profile mode.
	 */
	private void hideNavBar() {
		final View decorView= getWindow().getDecorView();
		int android_sysui_ver_api = Build.VERSION.SDK_INT;

		if (android_sysui_ver_api >= 19)
		{
			int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
			decorView.setSystemUiVisibility(uiOption);
		} else {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}
	
	/**
	 * Keeps fullscreen and immersive mode but leaves out HIDE_NAVIGATION, so the nav bar shows; it
	 * then schedules the bar to hide again.
	 */
	private void unhideNavBar() {
		final View decorView= getWindow().getDecorView();
		int android_sysui_ver_api = Build.VERSION.SDK_INT;
		if (android_sysui_ver_api >= 19)
		{
			int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE;
			decorView.setSystemUiVisibility(uiOption);
		} else {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
		delayedHideNavBar(mCtrlPanelAndNavBarAutoHideTime);
	}
	
	/**
	 * getSize gives the usable area, and getRealSize gives the whole display including system
	 * bars.
	 */
	private void getDisplaySize() {
		mDispSizeExcludeNavBar = new Point(0, 0);
		mDispSizeIncludeNavBar = new Point(0, 0);

		Display disp = this.getWindowManager().getDefaultDisplay();
		disp.getSize(mDispSizeExcludeNavBar);
		disp.getRealSize(mDispSizeIncludeNavBar);
	}

	/**
	 * Returns the positive difference between the two sizes: a real 1080x2400 against a usable
	 * 1080x2280 gives (0,120). Without a difference, or below API 19, it returns (0,0).
	 */
	private Point getNavBarSize() 
	{
		int android_sysui_ver_api = Build.VERSION.SDK_INT;
		if (android_sysui_ver_api >= 19) {
			getDisplaySize();
			int x_diff = mDispSizeIncludeNavBar.x - mDispSizeExcludeNavBar.x;
			int y_diff = mDispSizeIncludeNavBar.y - mDispSizeExcludeNavBar.y;
			Log.d("SDL", "x_diff:" + x_diff + ",y_diff:" + y_diff);
			if (x_diff > 0 || y_diff > 0) {
				return new Point(x_diff, y_diff);
			}
		}
		return new Point();
	}
	
	/**
	 * Registers this activity for the accelerometer at game rate, but onSensorChanged ignores
	 * every event.
	 */
	private void __enableSensor(boolean switchOn)
	{
		if (switchOn) {
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME, null);
		} else {
			mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		}
	}
	
	/**
	 * Creates the media object once, then asks it for media info on the given path. The two error
	 * codes -29 and -31, or a null result, give null; otherwise the bytes become a string in the
	 * platform default charset.
	 */
	private String getDiscId(String devPath) {
		if(null == mDVDMedia) {
			mDVDMedia = new JDVDMediaUSB(JUSBSDLActivity.this, null);
		}

        int[] openRetVal = {0};
        String discId = null;
		byte[] media_info = mDVDMedia.Get(JIDVDMedia.Property.GET_MEDIA_INFO, openRetVal, devPath);
		if (openRetVal[0] == -29) {
			return discId;
		} else if (openRetVal[0] == -31) {
			return discId;
		} else {
			if (media_info != null) {
				discId = new String(media_info, 0, media_info.length);
			}
		}
		
		return discId;
	}

	/**
	 * Order matters: egpStop lets the render loop return so join can finish, then the engine is
	 * closed and quit, and the IO table is emptied.
	 */
	private void __handleDestroy() {
		mLog.i(mLogTag, "__handleDestroy()");
		// Stop playing
		egpStop();
		if (null != mSDLVdoRenderThread) {
			try {
				mSDLVdoRenderThread.join();
			}
			catch (Exception e) {
				mLog.d(mLogTag, "Problem stopping vdo thread: " + e);
			}
			mSDLVdoRenderThread = null;
			mLog.d(mLogTag, "Finished waiting for Vdo thread..(1)");
		}

		// close playback mode.
		SDLActivity.egpClose();
		SDLActivity.egpQuit();

	   	for (int index = 0; index < mIOTable.size(); index++) {
	   	    mIOTable.valueAt(index).Close();
	   	}

	   	mIOTable.clear();
		mBotDev = null;
	}

	/**
	 * Drops the render thread reference and closes the activity.
	 */
	private void __handleNativeExit() {
		mSDLVdoRenderThread = null;

		// Exit
		finish();

	}

	/**
	 * Always reports the message as not handled.
	 */
	private boolean __onUnhandledMessage(int what, Object message) {

		return (false);
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
		return;
  	}

    	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
   		return;
	}
}
