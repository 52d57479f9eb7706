/*
 * Sets up one build profile. The constructor writes the shared static key, product, server and
 * display settings, plus this instance's server-not-found behavior, jump gaps and feature flags.
 */
package com.priravel.dvdplayer.sku;

public class SkuDalaran extends SkuBase {

	/**
	 * Package-private, so only getInstance in this package can build it. Every feature method
	 * keeps its SkuBase default.
	 */
	SkuDalaran() {
		// RSA public key
		m8ase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlmE9Ds6G1HkLAhys"
				+ "LeJOJNJe+yMqF7ZHbGy7lcIsFvRPmncRF+j/b6lejwiAB7PxvcpqLAv9"
				+ "DkWKE8CTkqi+id/sAMzXsZ/9tdzG2VCJ3+NAiwTlnnjESmu0dzb1JmHr"
				+ "ymGc3XkeblaJysyBgyvHqsfcgsa9Mumw9OFyy1tm0K83njb7ySwzUfJu"
				+ "2AMygr9EGQt1A6M1PBg/z0MIFwGLR8Jfj+dqZX0hPczAB/HokBSB+p8X"
				+ "ZbdTNy/2EQZ0/kMakBLGVtAsyli+EOQCHGPu01+Rq6sr3egKFrEDHolaQ"
				+ "sHRRShJ1OZHlPgH2hqURWFB+vtteu2JYFa6uJiE5QcBCwIDAQAB";
		// Holds the leading characters of the key above as a separate string.
		m8ase64Checker = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlmE9Ds6G";

		// IAB ID(Project)
		mIabProductId = "smediodvdmireru4cdreco004";
		mAdMobUnitId = "";

		// Determine license check policy
		mnLicenseCheckPolicy = SkuBase.LCNS_DEFAULT;

		// Server
		mWebSvrPortNum = "8080";
		// The license policy is reset just above, so it drops any value left by an earlier SKU.
		mbUseExternalSvrLocator = true;
		
		mnExtDisplayPolicy = SkuBase.EXTDISP_STOP_IF_DETECTED;

		// What happens when the server is not found
		m_nServerNotFoundBehavior = SNF_USE_DIALOG;

		// This flag is public and static, so it stays true even after another SKU is built later.
		m_bIsDirectPlay = true;

		m_nForwardJumpTimeGap = 60;
		m_nBackwardJumpTimeGap = 10;
		m_bIsVirtualRemoteControlEnabled = true;
		m_bIsIoDataQrConnectEnabled = true;
		m_bIsCardboardDisplayEnabled = true;
	}
}
