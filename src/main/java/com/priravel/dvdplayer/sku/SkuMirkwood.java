/*
 * Sets up a direct-play build profile. It keeps the WiFi server off and uses USB devices, with the
 * same feature overrides as SkuLogitec. It sets only some of the shared settings, so the rest keep
 * their defaults or earlier values.
 */
package com.priravel.dvdplayer.sku;

public class SkuMirkwood extends SkuBase {
	/**
	 * The server port, external locator and server-not-found behavior are never set here. The
	 * static ones keep their prior values, and the instance field stays at toast. QR-Connect and
	 * Cardboard stay false.
	 */
	SkuMirkwood() {
		// RSA public key
		m8ase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuBHoOI1LIrg247j4cEf/YEcdrO0k5VymS83KC5J1DHLmMiOOUt9YAa6iKYn8qpvn"
				+ "kNQ6gB8YEQAH8OdxVn6dh0OqFMZdaidvLlPMnxveGyFI0nqZKvyBsioHxWON+bghS+WU1QzWFbTP37uybniVXAQZZ3U87mIQcJ6wWgSuTWLP9sjX"
				+ "PfSimBwpM7/ucfTvqUcOBFoM7UOhIF7QGCZ+IMSFV2QlR14ckDVaRbyf/kCCzDSuafdaX7JYwIROtg0nGLcxCHuLTfk9U4AcRo7L/Pl+xbyXUq0k"
				+ "odFXPEh9wM8zreZ/QIfSYFFL3GswiiIWTja23DglvBeO/zRffwpTWwIDAQAB";

		// Holds the leading characters of the key above.
		m8ase64Checker = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuBHoOI1LI";

		// IAB ID(Project)
		mIabProductId = "smediodvdmirerudirect006";
		mAdMobUnitId = "";

		// Determine license check policy
		mnLicenseCheckPolicy = SkuBase.LCNS_DEFAULT;

		// External display
		mnExtDisplayPolicy = EXTDISP_STOP_IF_DETECTED;

		// Jump gaps of 60 forward and 10 backward match the other direct-play profiles.
		m_bIsDirectPlay = true;
		m_nForwardJumpTimeGap = 60;
		m_nBackwardJumpTimeGap = 10;
		m_bIsVirtualRemoteControlEnabled = true;
	}

	/**
	 * Since the WiFi server is off, the static server locator and port values it inherits only
	 * matter if callers read them regardless.
	 */
	@Override
	public boolean allowWifiServer() {
		return false;
	}

	@Override
	public boolean allowUSBDevice() {
		return true;
	}

	@Override
	public boolean allowHandleBattery() {
		return true;
	}

	@Override
	public boolean checkServerVersion() {
		return false;
	}

	@Override
	public boolean allowAudioExInfo() {
		return false;
	}

	@Override
	public boolean allowSubtitleExInfo() {
		return false;
	}

}
