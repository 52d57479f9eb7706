/*
 * Static helpers of two kinds. One kind keeps values in the private SharedPreferences file Env,
 * and each setter commits at once. The other reads device facts from system services on each call:
 * Wi-Fi, connectivity, display and model. The Wi-Fi getters go through getWifiInfo, which gives
 * null while Wi-Fi is off, and each turns that into an empty or null result.
 */
package com.priravel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;
import android.view.WindowManager;

/**
 * Device facts and the values the app keeps between runs (the "registry", a SharedPreferences
 * file).
 */
public class Env {
	private static final String PREFS = "Env";
	private static final String KEY_PLAYER_SN = "PlayerSN";
	private static final String KEY_SCAN_ORDER = "ScanOrder";
	private static final String KEY_FIRST_LAUNCH = "FirstLaunchTime";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static int getRegInt(Context context, String key, int def) {
		return getPrefs(context).getInt(key, def);
	}

	public static void setRegInt(Context context, String key, int value) {
		// commit writes before returning, so the value is stored when the call ends, at the cost
		// of blocking the calling thread.
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static String getRegString(Context context, String key, String def) {
		return getPrefs(context).getString(key, def);
	}

	public static void setRegString(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	/** "" while no serial number is stored. */
	public static String getPlayerSN(Context context) {
		return getRegString(context, KEY_PLAYER_SN, "");
	}

	public static void setPlayerSN(Context context, String sn) {
		setRegString(context, KEY_PLAYER_SN, sn);
	}

	/** "WIFI" or "USB": the transport tried first. Wi-Fi until one is stored. */
	public static String getScanOrder(Context context) {
		return getRegString(context, KEY_SCAN_ORDER, "WIFI");
	}

	public static void setScanOrder(Context context, String order) {
		setRegString(context, KEY_SCAN_ORDER, order);
	}

	/** Stores now on the first call; the RFC 2445 form that Time.parse reads. */
	public static String getFirstLaunchTime(Context context) {
		// A null default tells a missing value apart from any stored string.
		String first = getRegString(context, KEY_FIRST_LAUNCH, null);
		if (first == null) {
			Time now = new Time();
			now.setToNow();
			// format2445 gives yyyyMMddTHHmmss in local time, with Z added only for UTC.
			first = now.format2445();
			setRegString(context, KEY_FIRST_LAUNCH, first);
		}
		return first;
	}

	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// If the own package is not found, the result is an empty PackageInfo whose fields
			// hold defaults, so callers never see the exception.
			return new PackageInfo();
		}
	}

	public static String GetDeviceName() {
		return Build.MODEL;
	}

	private static WifiInfo getWifiInfo(Context context) {
		// Taken from the application context so the manager is not tied to the calling activity.
		WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiMgr.isWifiEnabled() ? wifiMgr.getConnectionInfo() : null;
	}

	public static String getWifiMacAddr(Context context) {
		WifiInfo info = getWifiInfo(context);
		return info == null ? "" : info.getMacAddress();
	}

	/** The SSID without the quotes Android puts around it, or "" without Wi-Fi. */
	public static String getWifiSSID(Context context) {
		WifiInfo info = getWifiInfo(context);
		return info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
	}

	/** Dotted IPv4 address on Wi-Fi, or null when Wi-Fi is off or has no address. */
	public static String GetDeviceWifiIP(Context context) {
		WifiInfo info = getWifiInfo(context);
		// The address is 0 both when Wi-Fi is off and when it has no address yet.
		int ip = info == null ? 0 : info.getIpAddress();
		if (ip == 0) {
			return null;
		}
		// WifiInfo gives the address little-endian: the first octet is the low byte.
		return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
	}

	public static boolean hasInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the result is false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Binds this process's sockets to the network of the given type (the drive's Wi-Fi has no internet). */
	public static void setCurrentNetwork(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The first network of the requested type wins; with none, the process binding stays as it
		// was.
		for (Network network : cm.getAllNetworks()) {
			NetworkInfo info = cm.getNetworkInfo(network);
			if (info != null && info.getType() == type) {
				cm.bindProcessToNetwork(network);
				return;
			}
		}
	}

	public static Point getDisplaySize(Context context) {
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		return size;
	}

	/** Long side over short side, relative to 16:9: below 1.0 the screen is narrower (e.g. 4:3). */
	public static double getDisplayAspectRatio(Context context) {
		// Example: 1920x1080 gives 1.0, and 1024x768 gives 1.333 / 1.778 = 0.75; orientation does
		// not matter, since the longer side is always divided by the shorter.
		Point size = getDisplaySize(context);
		return (double) Math.max(size.x, size.y) / Math.min(size.x, size.y) / (16.0 / 9.0);
	}

	public static void WriteLog(String msg) {
		// Always logs at debug level under the tag Env.
		Log.d("Env", msg);
	}
}
