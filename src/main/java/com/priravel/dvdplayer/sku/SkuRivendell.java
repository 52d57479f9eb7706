/*
 * Sets up a build profile with the same product ID, server, display, jump-gap and feature settings
 * as SkuDalaran. It differs only in its key strings and in allowing battery handling.
 */
package com.priravel.dvdplayer.sku;

public class SkuRivendell extends SkuBase {

	/**
	 * The key is built from many concatenated fragments that form one string, followed by the same
	 * settings SkuDalaran writes.
	 */
	SkuRivendell() {
		// RSA public key
		m8ase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0VvvBeco0aHPNF3sr"
				+ "Pill"
				+ "VKhFOpcBpJXuievXsvq/9dF8eqeErv1cm0IrGg711d/P2b2mn8tOs9r/1J7"
				+ "1LJ"
				+ "U9cUzFC3dbOaTtieJhsLC5Vnpsl+Aeoa+VUtUx+Xsugc1ZI2UHoOdkLWakXLK"
				+ "/O"
				+ "k9PKGP1cdt2eCSf6TxqWiBje8yllLb7m+CjkR+AcWrbB9sUmDUsB65TjBSZAe"
				+ "cl"
				+ "fJDVY/HpHtItBPRwxGP7YK7P0/31OrFz7edLBF7deHtQ5v8F7YiKq9HcLyZTz"
				+ "sB"
				+ "wjrSNYuTLV9CU60wIGk+tV5d45mY3WuxOeL8vxo/qQSR/GWOh26zGLxvEoAF+"
				+ "utN"
				+ "IlfdIwIDAQAB";
		// Holds the leading characters of the full concatenated key above.
		m8ase64Checker = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0VvvBeco";

		// IAB ID(Project)
		mIabProductId = "smediodvdmireru4cdreco004";
		mAdMobUnitId = "";

		// Determine license check policy
		mnLicenseCheckPolicy = SkuBase.LCNS_DEFAULT;

		// Server
		mWebSvrPortNum = "8080";
		mbUseExternalSvrLocator = true;

		mnExtDisplayPolicy = SkuBase.EXTDISP_STOP_IF_DETECTED;

		// What happens when the server is not found
		m_nServerNotFoundBehavior = SNF_USE_DIALOG;

		m_bIsDirectPlay = true;

		m_nForwardJumpTimeGap = 60;
		m_nBackwardJumpTimeGap = 10;
		m_bIsVirtualRemoteControlEnabled = true;
		m_bIsIoDataQrConnectEnabled = true;
		m_bIsCardboardDisplayEnabled = true;
	}

	/**
	 * This is the only override here; the WiFi server, USB and the extra-info switches keep their
	 * SkuBase defaults.
	 */
	@Override
	public boolean allowHandleBattery() {
		return true;
	}
}
