/*
 * Sets only the key, product ID and ad unit. The other static settings keep their class defaults
 * or whatever an earlier-built SKU left. The instance fields keep the base defaults: toast on
 * server-not-found, zero jump gaps and all three features off.
 */
package com.priravel.dvdplayer.sku;

public class SkuLogitec extends SkuBase {

	SkuLogitec() {
		// RSA public key
		m8ase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAm0n+9SB19Xx1FwNb"
				+ "19dFsrZavgjSlcnJTrq4YExh6SafmrztjDRR7zjMxsw719CNsbDJwwKq"
				+ "o94ESxQWbKqJX0lQ5lxoW87N/bbMG5oAslVQDOjBFC57S4DSIg6jzpTX"
				+ "6afN9JWnrt3coUQ2rRKULWHZYxWhCV3suL33QRCLbJJhkeuxmA0h8ZLr"
				+ "4Z6yhxjLncJq6i+juTe24WBsUr9UJLG/gDgY+8ejZLkHEj/bhEYza1pY"
				+ "v/zm2B/xh99dY0hpQG4ueOuhRbFwZcXQTgLDIxYTJnnWkLk+9WT2MKIX"
				+ "XMUOkc0AC5kprGcRqFvmJjIJzGRRQereyy4Hn7gzHt0VzwIDAQAB";
		// Holds the leading characters of the key above.
		m8ase64Checker = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAm0n+9SB19";

		// IAB ID(Project)
		mIabProductId = "smediologitec005";
		mAdMobUnitId = "YOUR_ADMOB_UNIT_ID";
	}

	/**
	 * These overrides turn the WiFi server, the server version check and extra audio and subtitle
	 * info off, and turn USB and battery handling on. SkuMirkwood uses the same set.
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
