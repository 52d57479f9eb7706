/*
 * Two small checks: whether the phone's Wi-Fi address is in the drive's range, and whether a
 * serial-number chunk is well formed.
 */
package com.priravel.util;

import android.content.Context;

public class UtilFunctions {
	/** The drive's own Wi-Fi network hands out 10.10.10.100 to 10.10.10.200. */
	private static final String DRIVER_NETWORK = "10.10.10.";

	/** True when the phone's Wi-Fi address lies on the drive's own network. */
	public static boolean isConnectToDriverRoute(Context context) {
		String ip = Env.GetDeviceWifiIP(context);
		if (ip == null || !ip.startsWith(DRIVER_NETWORK)) {
			return false;
		}
		int host = Integer.parseInt(ip.substring(DRIVER_NETWORK.length()));
		return host >= 100 && host <= 200;
	}

	/** One of the six parts of a serial number: five upper-case letters or digits. */
	public static boolean isWellFormedSnChunk(String chunk) {
		return chunk != null && chunk.matches("[A-Z0-9]{5}");
	}
}
