/*
 * Holds one set of static state shared by all player screens and the native engine. Engine
 * callbacks arrive on the engine's threads and reach the screen in front only through postEvent.
 * postEvent posts onto a main-looper handler, so processMsg always runs on the UI thread. The
 * region wait is the one blocking exchange: the engine thread sleeps on mLock until a dialog on
 * the UI thread stores mRegion and wakes it. Audio, the multicast lock, the USB drive and the CSS
 * session are each a single static resource.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.SurfaceView;

import com.priravel.dvdplayer.css.CssApi;
import com.priravel.dvdplayer.css.RemoteCss;
import com.priravel.dvdplayer.sku.SkuBase;
import com.priravel.util.SmiLog;

import jp.co.calvero.fs.UsbBotDev;

/**
 * Base of every screen: a handler that gives each message to processMsg, and the Java side of the
 * native playback engine. The engine reaches the current player through mMyThis: its events
 * (postEvent), the region it waits for (waitRegionChange), its audio output (mAudioTrack), the
 * readers it opens (mIOTable, mWebdavDB, mHttpDB), the USB drive (mBotDev, SCSICommand) and the
 * Wi-Fi drive's CSS server (css*).
 */
public class SDLActivity extends Activity {

	/**
	 * Listed in life-cycle order, which is the order JActivityFsm records them in as the players
	 * pass through.
	 */
	public enum EActivityState {
		E_AS_ONCREATE, E_AS_ONSTART, E_AS_ONRESTART, E_AS_ONRESUME, E_AS_ONPAUSE, E_AS_ONSTOP, E_AS_ONDESTROY
	}

	/**
	 * egpGetPlaybackMode gives 0 for stop, 1 for play and 2 for pause; any other number is
	 * E_PM_UNKNOWN.
	 */
	public enum EPlaybackMode {
		E_PM_STOP, E_PM_PLAY, E_PM_PAUSE, E_PM_UNKNOWN;

		public static EPlaybackMode getEnumOf(int mode) {
			// The bound is the ordinal of the trailing value, so 2 maps to E_PM_PAUSE, while 3 or
			// -1 map to E_PM_UNKNOWN.
			return (mode >= 0 && mode < E_PM_UNKNOWN.ordinal()) ? values()[mode] : E_PM_UNKNOWN;
		}
	}

	/**
	 * egpGetPlaybackDomain gives 0 for stop, 1 for a title, 2 for a VMG menu and 3 for a VTS menu;
	 * any other number is E_DOM_INVALID.
	 */
	public enum EDvdDomain {
		E_DOM_STOP, E_DOM_TITLE, E_DOM_VMGM, E_DOM_VTSM, E_DOM_INVALID;

		public static EDvdDomain getEnumOf(int domain) {
			// Uses the same scheme: 3 maps to E_DOM_VTSM and 4 to E_DOM_INVALID.
			return (domain >= 0 && domain < E_DOM_INVALID.ordinal()) ? values()[domain] : E_DOM_INVALID;
		}
	}

	public enum EBatteryEvent {
		E_BATTERY_CHANGED_EVENT, E_BATTERY_UNREGISTER_EVENT
	}

	/**
	 * The players' last three life-cycle states. Get2ndRecentState is the one two steps back: a
	 * restart passes RESTART, START and RESUME, so at the surface change that follows it is RESTART.
	 */
	public static class JActivityFsm {
		/**
		 * Newest first. Slots stay null until three states have been set, so Get2ndRecentState may
		 * return null early on.
		 */
		private final EActivityState[] mStates = new EActivityState[3];

		public synchronized void SetCurrentState(EActivityState state) {
			// Shifts from the oldest slot down, so no state is overwritten before it has moved.
			mStates[2] = mStates[1];
			mStates[1] = mStates[0];
			mStates[0] = state;
		}

		public synchronized EActivityState GetCurrentState() {
			return mStates[0];
		}

		public synchronized EActivityState Get2ndRecentState() {
			return mStates[2];
		}
	}

	// What the engine fills in for the players' queries.
	public static class JAudioStatus {
		public int mAudioStreamMax;
		public int mCurrentAudioStream;
		/** Per stream: language letters in bytes 0 and 1, code extension in byte 2, byte 3 non-zero. */
		public int[] mLangInfo;
	}

	public static class JSpicStatus {
		public int mSpicStreamMax;
		/** 62 while subtitles are off. */
		public int mCurrentSpicStream;
		public int[] mLangInfo;
	}

	public static class JAngleStatus {
		public int mAngleNumMax;
		public int mCurrentAngleNum;
	}

	public static class JTimeCode {
		public long mElapseTime;
		public long mTotalDuration;
	}

	public static class JUopStatus {
		/** A set bit allows an operation: 0x100000 audio, 0x200000 subtitle, 0x400000 angle change. */
		public int mUopStatus;
	}

	protected static SmiLog mLog = new SmiLog(false, false, false, false, false);
	protected String mLogTag = "SDL";

	/** The player now showing; the engine's events and callbacks go to it. */
	protected static SDLActivity mMyThis = null;
	protected SkuBase mSkuInstance = null;
	protected String mServerIP = null;
	protected boolean mIsUSBMode = false;
	/**
	 * Only a screen with this flag set receives the events postEvent sends.
	 */
	protected boolean mIsPlaybackPage = false;
	protected boolean mIsSdlInited = false;
	protected boolean mIsUserPause = false;
	protected boolean mIsForceSkipEvents = false;
	protected boolean m_bAlreadyPopLowBatteryMessage = false;
	protected SurfaceView mVideoSurface = null;
	protected DisplayManager mDisplayManager = null;

	/**
	 * Static, so a new screen sees the states its predecessor recorded.
	 */
	protected static final JActivityFsm mActivityFsm = new JActivityFsm();
	/**
	 * Created by audioInit and cleared by audioQuit. There is one output for the whole app.
	 */
	protected static AudioTrack mAudioTrack = null;

	/** The engine waits on mLock for the players' region dialogs, which set mRegion (0 = declined). */
	protected static final Object mLock = new Object();
	protected static int mRegion = 0;

	/** Readers of USB volumes and HTTP streams the engine has open, by the handle Open gave. */
	protected static SparseArray<JReaderInterface> mIOTable = new SparseArray<JReaderInterface>();
	protected static JWebdavFileDatabaseImpl mWebdavDB = new JWebdavFileDatabaseImpl();
	protected static JHttpStreamDatabaseImpl mHttpDB = new JHttpStreamDatabaseImpl();
	/** The USB drive whose volume is mounted. */
	public static UsbBotDev mBotDev = null;

	private static WifiManager.MulticastLock mMulticastLock = null;
	/**
	 * The host the css queries go to. It is null when cssMakeRemoteCss got no session.
	 */
	private static String mCssHost = null;

	/**
	 * Bound to the main looper, so processMsg runs on the UI thread whichever thread sends,
	 * including the engine's thread through postEvent.
	 */
	protected Handler mMsgHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			processMsg(msg);
		}
	};

	/**
	 * The end of the subclasses' chain: a message none of them handles ends here.
	 */
	protected boolean processMsg(Message msg) {
		mLog.d(mLogTag, "unhandled message " + msg.what);
		return false;
	}

	protected boolean sendCmd(int cmd) {
		// Like the other sendCmd variants, returns false when the main looper is quitting and the
		// message could not be queued.
		return mMsgHandler.sendEmptyMessage(cmd);
	}

	public boolean sendCmd(int cmd, Object obj) {
		return mMsgHandler.sendMessage(mMsgHandler.obtainMessage(cmd, obj));
	}

	public boolean sendCmd(int cmd, int arg1, int arg2) {
		return mMsgHandler.sendMessage(mMsgHandler.obtainMessage(cmd, arg1, arg2));
	}

	/**
	 * The engine's events go to the current player. After a forced stop (a disc change) they are
	 * dropped, so the stopped title reports nothing more.
	 */
	public static void postEvent(int what, int arg1, int arg2) {
		// Read once, so a screen change between the check and the send cannot leave a null.
		SDLActivity player = mMyThis;
		if (player != null && player.mIsPlaybackPage && !player.mIsForceSkipEvents)
			player.sendCmd(what, arg1, arg2);
	}

	/**
	 * Called on the engine's thread when the disc's regions leave out the player's: posts 32774
	 * (arg1 = the player's region; arg2 = the regions the disc allows, bit n for region n + 1, plus
	 * the changes left shifted left by 8) and waits for the players' dialogs.
	 *
	 * @return the region chosen, 0 when the change was declined
	 */
	public static int waitRegionChange(int region, int allowedRegions, int changesLeft) {
		synchronized (mLock) {
			// Cleared before posting, so an answer left over from an earlier dialog is not
			// returned.
			mRegion = 0;
			// For example, region 2 on a disc allowing regions 1 and 3 (bits 0 and 2, so 0x05)
			// with four changes left gives arg2 = 4 << 8 | 5 = 0x405.
			postEvent(32774, region, (changesLeft << 8) | allowedRegions);
			try {
				// wait releases mLock so the dialog can take it, set mRegion and notify. The lock
				// is held again by the time wait returns.
				mLock.wait();
			} catch (InterruptedException e) {
				// An interrupt counts as a declined change.
				return 0;
			}
			return mRegion;
		}
	}

	/**
	 * Opens the audio output the engine writes its samples to; players pause, play, flush and stop
	 * it.
	 */
	public static void audioInit(int sampleRate, int channels) {
		int channelMask = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		// The buffer holds a tenth of a second of 16-bit samples: 48000 Hz stereo gives 4800 * 2 *
		// 2 = 19200 bytes. Any channel count other than 1 is opened as stereo.
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
				AudioFormat.ENCODING_PCM_16BIT, sampleRate / 10 * channels * 2, AudioTrack.MODE_STREAM);
		// Started at once, so the engine's samples play as soon as they are written.
		mAudioTrack.play();
	}

	public static void audioQuit() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			// Cleared so that a second audioQuit does nothing.
			mAudioTrack = null;
		}
	}

	/**
	 * Lets the app receive the Wi-Fi drives' broadcast replies. One lock for the app, not
	 * reference-counted: the screen that frees it need not be the one that took it.
	 */
	protected void addmulticastLock(Context context) {
		if (mMulticastLock == null) {
			// Uses the application context, since the lock is shared by the app rather than owned
			// by this screen.
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			mMulticastLock = wifi.createMulticastLock(mLogTag);
			// Without reference counting, one release frees the lock however many times it was
			// acquired.
			mMulticastLock.setReferenceCounted(false);
		}
		mMulticastLock.acquire();
	}

	protected void freemulticastLock() {
		// Does nothing before the first addmulticastLock.
		if (mMulticastLock != null)
			mMulticastLock.release();
	}

	/**
	 * Sends a SCSI command to the USB drive (mBotDev); dataLen bytes of data go to it when write is
	 * true, else come from it.
	 *
	 * @return the bytes moved, -1 when the command failed
	 */
	public static int SCSICommand(byte[] cdb, int cdbLen, byte[] data, int dataLen, boolean write) {
		// Data always starts at offset 0 of data. mBotDev must be set before the engine calls
		// this.
		return mBotDev.command(cdb, cdbLen, data, 0, dataLen, write);
	}

	/**
	 * Takes a reference to the session with the Wi-Fi drive at host (RemoteCss); the css queries go
	 * to that host. Without a host (SDLWifiActivity started with no PATH), or while RemoteCss holds
	 * another host, there is no session and the queries fail.
	 */
	public static void cssMakeRemoteCss(String host) {
		// Keeps the host only when RemoteCss returns a session for it.
		mCssHost = (host != null && RemoteCss.getInstance(host) != null) ? host : null;
	}

	public static void cssCloseRemoteCss() {
		RemoteCss.releaseInstance();
	}

	/**
	 * Locks the disc in the drive. status[0]: -29 no disc, -30 held by another client, -31 not
	 * DVD-Video, -11 no answer in time.
	 *
	 * @return the disc id
	 */
	public static byte[] cssQueryDiscID(int[] status) {
		return __cssRequest(status, CssApi.CAOP_REQ_LOCK_DISC, null);
	}

	/**
	 * @return the drive's server version, as "A.B.C.D"
	 */
	public static byte[] cssQueryVersion(int[] status) {
		return __cssRequest(status, CssApi.CAOP_REQ_GET_VERSION_INFO, null);
	}

	/**
	 * @return the server version when the drive accepts the PIN, else null
	 */
	public static byte[] cssAuthenicate(int[] status, byte[] pin) {
		return __cssRequest(status, CssApi.CAOP_REQ_AUTHENTICATE, pin);
	}

	/**
	 * One request to the session's host. status[0] is -11 when it timed out, the drive's code when
	 * the drive answered with a negative one, else 0.
	 */
	private static byte[] __cssRequest(int[] status, int cmdType, byte[] data) {
		int[] result = {0, 0};
		// When data is null, a length of 0 is sent.
		byte[] reply = RemoteCss.execCmd(mCssHost, result, cmdType, data, (data == null) ? 0 : data.length);
		// A non-zero result[1] means a timeout and overrides the code, and positive codes become
		// 0. For example, {-30, 0} gives -30, {5, 0} gives 0 and {-30, 1} gives -11.
		status[0] = (result[1] != 0) ? -11 : Math.min(result[0], 0);
		return reply;
	}

	// The playback engine (native).
	public static native void egpInit();
	/**
	 * The engine's entry points are all static, so they act on the one engine whichever screen
	 * calls them.
	 */
	public static native void egpOpen(String url);
	/** Runs until egpStop. */
	public static native void egpRunVdoRenderLoop();
	public static native void egpStop();
	public static native void egpClose();
	public static native void egpQuit();
	public static native int egpPause(boolean pause);
	public static native void egpPauseRendering(boolean pause);
	public static native int egpGetPlaybackMode();
	public static native int egpGetPlaybackDomain();
	public static native void egpResetVdoWindow();
	/** @return 0 when a highlight button is at (x, y) */
	public static native int egpSelect(int x, int y);
	public static native void egpActivate(int x, int y);
	public static native void egpButtonActivate();
	public static native void egpUpperButtonSelect();
	public static native void egpLowerButtonSelect();
	public static native void egpLeftButtonSelect();
	public static native void egpRightButtonSelect();
	public static native int egpMenuCall();
	public static native int egpIsMenuCallAllowed();
	public static native void egpGetUopStatus(JUopStatus status);
	public static native int egpGetAudioStatus(JAudioStatus status);
	public static native int egpGetSpicStatus(JSpicStatus status);
	public static native int egpGetAngleStatus(JAngleStatus status);
	public static native int egpGetTimeCode(JTimeCode timeCode);
	public static native int egpAudioStreamChange(int stream);
	/** sid 62 with on = 0 turns subtitles off. */
	public static native int egpSpicStreamChange(int sid, int on);
	public static native int egpAngleChange(int angle);
	/** pos in thousandths of the title. */
	public static native int egpTimeSeek(long pos);
	public static native int egpTimeSeek2(long ms);
	public static native int egpPrevChapter();
	public static native int egpNextChapter();
	public static native void egpBookmarkSave(String path);
	public static native void egpBookmarkPlay(String path);
	public static native void egpEnableCardboardView(boolean enable, int presentType, float widthInMeters, float heightInMeters, int glassType);
	/** @return >= 0 for a valid player serial number */
	public static native int egpVerify(String serial);
	public static native void nativeInit();
	public static native void nativeQuit();
	public static native void nativeLowMemory();
	public static native void onNativeResize(int width, int height, int sdlFormat);
	public static native void onNativeSurfaceChanged();
	public static native void onNativeSurfaceDestroyed();
	/** @return the first 2048-byte block of a file of the disc */
	public static native long GetNativeDVDLBN(String path);
}
