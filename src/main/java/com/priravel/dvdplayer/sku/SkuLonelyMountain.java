/*
 * Sets up a build profile much like SkuDalaran's, with its own key and product ID. It keeps the
 * same server, display, jump-gap and feature settings, and inherits every base feature method.
 */
package com.priravel.dvdplayer.sku;

public class SkuLonelyMountain extends SkuBase {

	/**
	 * Unlike SkuDalaran, this constructor never writes mnLicenseCheckPolicy, so it keeps the
	 * static value already in place.
	 */
	SkuLonelyMountain() {
		// RSA public key
		m8ase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjXtOOe58sqFUdtwG"
				+ "x3cykBNwitMtxshoYIkgncUul1w0C/XG10HkI0MGNI/V8MjpogcOPPD4"
				+ "pVGlSispqyg/OSHVcR4v0hy4kMHvv7BFOqazBcjmZJUsb5EWUTx2hQLt"
				+ "G2xwLk6fbL+aV/Jp2tv7ZkQy6ifBl2yrvGm72nBe4Auf4loBN7LvNKZc"
				+ "z2DLASqBL0t/NUz88G5E8i2Sy12hDAH+jVfUQ9lX2ToKBTLIsFFJstM5"
				+ "+ZL3dUwl0DiMjaXmd+wrnf0lFkGr0f7JrRX6UyB0yO/PD5f9FvCRWirJ"
				+ "FR9G6kGcbs6bBAtcx9GXGBg2QIfDkM6PczqoP0Zf9RGqWwIDAQAB";
		// Holds the leading characters of the key above.
		m8ase64Checker = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjXtOOe58";

		// IAB ID(Project)
		mIabProductId = "smediodvdmireru002";
		mAdMobUnitId = "";

		// WiFi Server
		mWebSvrPortNum = "8080";
		mbUseExternalSvrLocator = true;

		mnExtDisplayPolicy = SkuBase.EXTDISP_STOP_IF_DETECTED;

		// What happens when the server is not found
		m_nServerNotFoundBehavior = SNF_USE_DIALOG;
		// This static flag stays true for any SKU built afterward.
		m_bIsDirectPlay = true;
		m_nForwardJumpTimeGap = 60;
		m_nBackwardJumpTimeGap = 10;
		m_bIsVirtualRemoteControlEnabled = true;
		m_bIsIoDataQrConnectEnabled = true;
		m_bIsCardboardDisplayEnabled = true;
	}
}
