/*
 * Runs a licence check through the Android licensing library and turns its three callbacks into
 * sendCmd commands. setupLVL builds the checker with a ServerManagedPolicy whose stored data is
 * keyed by package and device. checkLicense starts a check, and onDestroy releases the checker.
 * Answers that arrive while the activity is finishing are ignored.
 */
package com.priravel.dvdplayer;

import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

/**
 * LvlActivityImpl's licence check for the USB screens, whose base is ActivityMainLite.
 */
public class JUSBLvlActivityImpl extends ActivityMainLite {

	private LicenseChecker mLicenseChecker = null;
	private LicenseCheckerCallback mLicenseCheckerCallback = null;
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	/**
	 * Must run before checkLicense, which calls the checker without a null check. ANDROID_ID ties
	 * the policy's stored license data to this package and device.
	 */
	public void setupLVL() {
		String sid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		mLicenseCheckerCallback = new LicenseCheckerCallbackImpl();
		// mSkuInstance.getKey() is the public key the checker verifies server responses with; the
		// callback object is reused for every check.
		mLicenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this,  new AESObfuscator(SALT, getPackageName(), sid)), mSkuInstance.getKey());
	}

	protected void checkLicense() {
		// Returns at once; the answer arrives later on one of the callback methods.
		mLicenseChecker.checkAccess(mLicenseCheckerCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The checker is null if setupLVL never ran.
		if (mLicenseChecker != null) {
			mLicenseChecker.onDestroy();
		}
	}

	private class LicenseCheckerCallbackImpl implements LicenseCheckerCallback {

		public void allow(int reason) {
			// Results can arrive after the activity has begun finishing; they are dropped instead
			// of sent as commands.
			if (isFinishing()) {
				return;
			}
			sendCmd(12292);
		}

		public void dontAllow(int reason) {
			if (isFinishing()) {
				return;
			}
			// Policy.RETRY is passed on as its own command, apart from every other refusal reason.
			if (reason == Policy.RETRY) {
				sendCmd(12291);
			} else {
				sendCmd(12290);
			}
		}

		public void applicationError(int errorCode) {
			if (isFinishing()) {
				return;
			}
			// The LVL error code is passed as the first command argument.
			sendCmd(12289 ,errorCode, 0);
		}
	};
}
