/*
 * Picks one build profile and serves its settings to the rest of the app. getInstance reads the
 * SKU code, either from its argument or from the skuCode string resource, stores it and builds the
 * matching subclass. That subclass's constructor fills the protected static fields and its own
 * instance fields, and the getters then read them back. The feature methods return base defaults
 * that subclasses override. The order and payment methods keep their state through Env registry
 * keys that start with the SKU code.
 */
package com.priravel.dvdplayer.sku;

import android.app.Activity;
import android.content.Context;

import com.priravel.dvdmireru.R;
import com.priravel.util.Env;

public class SkuBase {

	/**
	 * The constant groups use separate ranges: 0x10s for payment state, 0x20s for license policy,
	 * 0x30s for external display and 0x40s for server-not-found behavior.
	 */
	public static final int SNF_USE_TOAST = 0x40;								// Server Not Found by using Toast
	public static final int SNF_USE_DIALOG = 0x41;								// Server Not Found by using Dialog

	/**
	 * These fields are static. Each subclass constructor overwrites them, so every instance reads
	 * the values of the last SKU built. A field that a subclass leaves unset keeps its earlier
	 * value.
	 */
	protected static String m8ase64;
	protected static String m8ase64Checker;
	protected static String mIabProductId;										// IAB product ID
	protected static String mIabProductPrice;									// Product price
	protected static String mAdMobUnitId;										// AdMob Unit ID
	/**
	 * This forward reference compiles because LCNS_DEFAULT is a compile-time constant.
	 */
	protected static int mnLicenseCheckPolicy = SkuBase.LCNS_DEFAULT;
	protected static boolean mbUseExternalSvrLocator = false;					// WiFi Server
	protected static String mWebSvrPortNum = "8080";							// Port number of WiFi Server
	protected static int mnExtDisplayPolicy = SkuBase.EXTDISP_DEFAULT;			// External Display
	/**
	 * Unlike the static fields above, these fields belong to each instance, so a subclass that
	 * skips them keeps these defaults.
	 */
	int m_nServerNotFoundBehavior = SNF_USE_TOAST;								// What happens when the server is not found

	/**
	 * These stay zero unless a subclass sets them; the shown subclasses that set them use 60
	 * forward and 10 backward.
	 */
	int m_nForwardJumpTimeGap = 0;
	int m_nBackwardJumpTimeGap = 0;

	boolean m_bIsVirtualRemoteControlEnabled = false;							// Virtual remote control
	boolean m_bIsIoDataQrConnectEnabled = false;								// Supports IO-DATA QR-Connect service
	boolean m_bIsCardboardDisplayEnabled = false;								// Supports VR display(Cardboard)

	private static String mSkuCode;
	private static SkuBase mSkuInstance;
	private static boolean mbIsPlaybackTimebomb = false;
	/**
	 * Several subclass constructors set this public static flag to true, and none of these classes
	 * resets it.
	 */
	public static boolean m_bIsDirectPlay = false;

	/**
	 * Returns null for a null activity, and returns the stored instance if one is set. Otherwise
	 * skuCode must not be null, because compareTo is called on it. The code is stored before
	 * matching, so an unknown code such as "Foo" gives a SkuSaltLake whose getSkuCode returns
	 * "Foo".
	 */
	public static SkuBase getInstance(Activity activity, String skuCode) {
		if (activity == null) {
			return null;
		}

		if (mSkuInstance != null) {
			return mSkuInstance;
		}

		mSkuCode = skuCode;

		// A compareTo result of zero means an exact, case-sensitive match. Each branch builds a
		// new object.
		if (mSkuCode.compareTo("TSBTIH") == 0) {
			return new SkuAmazon();
		} else if (mSkuCode.compareTo("SaltLake") == 0) {
			return new SkuSaltLake();
		} else if (mSkuCode.compareTo("LonelyMountain") == 0) {
			return new SkuLonelyMountain();
		} else if (mSkuCode.compareTo("Rivendell") == 0) {
			return new SkuRivendell();
		} else if (mSkuCode.compareTo("Dalaran") == 0) {
			return new SkuDalaran();
		} else if (mSkuCode.compareTo("Mirkwood") == 0) {
			return new SkuMirkwood();
		} else if (mSkuCode.compareTo("Logitec") == 0) {
			return new SkuLogitec();
		}

		return new SkuSaltLake();
	}

	/**
	 * Makes the same choice as the overload above, but takes the code from the activity's skuCode
	 * string resource.
	 */
	public static SkuBase getInstance(Activity activity) {
		if (activity == null) {
			return null;
		}

		if (mSkuInstance != null) {
			return mSkuInstance;
		}
		mSkuCode = activity.getResources().getString(R.string.skuCode);

		if (mSkuCode.compareTo("TSBTIH") == 0) {
			return new SkuAmazon();
		} else if (mSkuCode.compareTo("SaltLake") == 0) {
			return new SkuSaltLake();
		} else if (mSkuCode.compareTo("LonelyMountain") == 0) {
			return new SkuLonelyMountain();
		} else if (mSkuCode.compareTo("Rivendell") == 0) {
			return new SkuRivendell();
		} else if (mSkuCode.compareTo("Dalaran") == 0) {
			return new SkuDalaran();
		} else if (mSkuCode.compareTo("Mirkwood") == 0) {
			return new SkuMirkwood();
		} else if (mSkuCode.compareTo("Logitec") == 0) {
			return new SkuLogitec();
		}

		return new SkuSaltLake();
	}

	/**
	 * The field is static, so this returns the code from the latest getInstance call that got past
	 * the null and stored-instance checks.
	 */
	public String getSkuCode() {
		return mSkuCode;
	}

	public String getKey() {
		return m8ase64;
	}

	public String getKeyChecker() {
		return m8ase64Checker;
	}

	public String getProductId() {
		return mIabProductId;
	}

	public void setPrice(String price) {
		mIabProductPrice = price;
	}

	public String getPrice() {
		return mIabProductPrice;
	}

	public static final int LCNS_DEFAULT = 0x20;
	public static final int LCNS_CHECK_SN = 0x20 + 1;							// Check serial number
	public static final int LCNS_IAB_CHECK_CSS_SVR = 0x20 + 2;
	public static final int LCNS_IAB_CHECK_LOCAL_REGISTRY = 0x20 + 3;
	public static final int LCNS_IAB_CHECK_PRIRAVEL_KEY_SVR = 0x20 + 4;
	public static final int LCNS_LVL_CHECK_GOOGLE_PLAY = 0x20 + 5;

	/**
	 * DEFAULT and DO_NOTHING are both 0x30, so callers cannot tell them apart.
	 */
	public static final int EXTDISP_DEFAULT = 0x30;								// Do nothing
	public static final int EXTDISP_DO_NOTHING = 0x30;							// Do nothing
	public static final int EXTDISP_STOP_IF_DETECTED = 0x30 + 1;				// Stop media if external display is detected

	/**
	 * These are not final. APP_TRIAL (17) and APP_PREMIUM (18) are computed once from APP_DEFAULT
	 * (16) when the class initializes.
	 */
	protected static int APP_DEFAULT = 0x10;
	protected static int APP_TRIAL = APP_DEFAULT + 1;
	protected static int APP_PREMIUM = APP_DEFAULT + 2;

	/**
	 * The keys are the SKU code plus a suffix, for example "Dalaran010" for the product and
	 * "Dalaran011" for the order. A different code reads and writes different entries.
	 */
	public void setOrderId(Context context, String productId, String orderId) {
		Env.setRegString(context, getSkuCode() + "010", productId);
		Env.setRegString(context, getSkuCode() + "011", orderId);
	}

	/**
	 * Returns two elements in the order product ID, then order ID, matching setOrderId.
	 */
	public String[] getOrderId(Context context) {
		return new String[] { Env.getRegString(context, getSkuCode() + "010", ""),
				Env.getRegString(context, getSkuCode() + "011", "") };
	}

	/**
	 * Stores 18 for premium or 17 for trial under the code plus "012".
	 */
	public void setPaymentStatus(Context context, boolean bIsPremium) {
		if (bIsPremium) {
			Env.setRegInt(context, getSkuCode() + "012", APP_PREMIUM);
		} else {
			Env.setRegInt(context, getSkuCode() + "012", APP_TRIAL);
		}
	}

	/**
	 * A missing value or the default 16 is rewritten as trial (17) and returns false, so the first
	 * call writes to the registry. A stored 17 also returns false. Any other stored int, such as
	 * premium 18, returns true.
	 */
	public boolean getPaymentStatus(Context context) {
		int nReg = Env.getRegInt(context, getSkuCode() + "012", APP_DEFAULT);

		// First run: store the trial state
		if (nReg == APP_DEFAULT) {
			Env.setRegInt(context, getSkuCode() + "012", APP_TRIAL);
			nReg = APP_TRIAL;
		}

		return nReg != APP_TRIAL && nReg != APP_DEFAULT;
	}

	public boolean hasExternalSvrLocator() {
		return mbUseExternalSvrLocator;
	}

	public int getLicenseCheckPolicy() {
		return mnLicenseCheckPolicy;
	}

	public boolean isPlaybackTimebomb() {
		return mbIsPlaybackTimebomb;
	}

	public final String getAdMobUnitId() {
		return mAdMobUnitId;
	}

	public final String getWebSvrPortNum() {
		return mWebSvrPortNum;
	}

	public int getExternalDisplayPolicy() {
		return mnExtDisplayPolicy;
	}

	public int getServerNotFoundBehavior() {
		return m_nServerNotFoundBehavior;
	}

	public int getForwardJumpTimeGap() {
		return m_nForwardJumpTimeGap;
	}

	public int getBackwardJumpTimeGap() {
		return m_nBackwardJumpTimeGap;
	}

	public boolean isVirtualRemoteControlEnabled() {
		return m_bIsVirtualRemoteControlEnabled;
	}

	public boolean isIoDataQrConnectEnabled() {
		return m_bIsIoDataQrConnectEnabled;
	}

	public boolean isCardboardDisplayEnabled() {
		return m_bIsCardboardDisplayEnabled;
	}

	/**
	 * The base defaults are: WiFi server on; USB, authentication and battery handling off; server
	 * version check and extra audio and subtitle info on.
	 */
	public boolean allowWifiServer() {
		return true;
	}

	public boolean allowUSBDevice() {
		return false;
	}

	public boolean useAuthentication() {
		return false;
	}

	public boolean allowHandleBattery() {
		return false;
	}

	public boolean checkServerVersion() {
		return true;
	}

	public boolean allowAudioExInfo() {
		return true;
	}

	public boolean allowSubtitleExInfo() {
		return true;
	}
}
