/*
 * Asks a Wi-Fi optical drive for its model and firmware version over HTTP, and decides whether
 * that firmware is older than the version listed for the model. handleVersion first checks that
 * the phone is on the drive's network. It then fetches and parses the XML reply, matches the model
 * against the tables below and compares versions with VersionCompare. A successful fetch is
 * remembered in VerChecked until the phone leaves that network. isODDDrvierVersionLatest reports
 * false only when an update is found.
 */
package com.priravel.dvdplayer;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wellavio.wifioddfwuplib.MiscFunc;

import org.xmlpull.v1.XmlPullParser;

public class ODDUpdateChecker {

	private static String TAG = "ODDUpdateChecker";

	private static final String Odd1_ModelName = "IOWiFiODD";
	private static final String Odd1_ModelNumber[] = new String[]{
		"CDRI-W24AI",
		"DVRP-W8AI",
		"CDRI-W24AIW"
	};

	private static final String Odd1_Version = "IO_1.2.54";

	private static final String Odd2_ModelName = "IOWiFiODD";
	private static final String Odd2_ModelNumber[] = new String[]{
		"CDRI-W24AI2",
		"DVRP-W8AI2",
		"CD-5W",
		"DVRP-W8AI3"
	};
	private static final String Odd2_Version = "IO_3.1.42";

	private static final String Odd2_ModelNumber_CDT[] = new String[]{
		"CD-5W",
		"DVRP-W8AI3",
		"CD-5WE",
		"CD-5WD"
	};

	private static final String Odd2_Version_CDT = "IO_4.0.19";

	private static final String Odd2_ModelNumber_cd6w[] = new String[]{
		"CD-6W"
	};

	private static final String Odd2_Version_cd6w = "IO_6.0.17";

	private static int OddNetwork1_MyIp = 0x000a0a0a;
	private static String OddNetwork1_SSID;

	private Context mContext = null;

	public ODDUpdateChecker(Context context) {
		mContext = context;
	}

	/**
	 * Set after a successful fetch and cleared whenever the network checks fail, so the drive is
	 * queried again after reconnecting.
	 */
	private boolean VerChecked = false;

	/**
	 * Returns 10 when the firmware is older than the listed version and 11 for a known model that
	 * is not older. It returns -3 for an unknown model, -2 when the fetch returns null, -4 when
	 * off the drive's network, and 12 when a fetch already succeeded on this connection.
	 */
	private int handleVersion() {

		WifiManager wifiMgr = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		// When OddNetwork1_SSID is set, the current SSID is matched against it as a regular
		// expression.
		if (OddNetwork1_SSID != null) {
			String ssid = wifiInfo.getSSID();
			if (ssid == null || ssid.matches(OddNetwork1_SSID) == false) {
				VerChecked = false;
				return -4;
			}
		}
		int ip = wifiInfo.getIpAddress();
		// getIpAddress puts the first octet in the lowest byte, so the low 24 bits hold the first
		// three octets and must equal OddNetwork1_MyIp.
		if ((ip & 0x00FFFFFF) != OddNetwork1_MyIp) {			
			VerChecked = false;
			return -4;
		}
		
		// The top byte is the last octet, which must lie between 100 and 200 inclusive.
		if ((ip >> 24 & 0x000000FF) < 100 || (ip >> 24 & 0x000000FF) > 200) {
			VerChecked = false;
			return -4;
		}
		
		if (VerChecked) {
			return 12;
		}
		String str = MiscFunc.HttpGetString("http://" + System.getProperty("wifiodd.address", "10.10.10.254") + "/cgi-bin/WiFiDriveCtrl.cgi?IOWiFiODD&cmd_firmware_version", 1000);
		// A null reply leaves VerChecked false, so the next call fetches again.
		if (str == null) { return -2; }
		VerChecked = true;

		String DevModelName = "";
		String DevModelNumber = "";
		String FwVersion = "";
		try {
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(new StringReader(str));
			int type;
			String tag = null;
			while ((type = xpp.getEventType()) != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG) {
					tag = xpp.getName();
				}
				else if (type == XmlPullParser.END_TAG) {
					// Clearing the tag at each end tag keeps whitespace text between elements from
					// overwriting a captured value.
					tag = "";
				}
				else if (type == XmlPullParser.TEXT && tag != null) {
					if (tag.equalsIgnoreCase("FwVersion")) {
						FwVersion = xpp.getText();
					}
					if (tag.equalsIgnoreCase("DevModelNumber")) {
						DevModelNumber = xpp.getText();
					}
					if (tag.equalsIgnoreCase("DevModelName")) {
						DevModelName = xpp.getText();
					}
				}
				xpp.next();
			}
		} catch (Exception e) {
		}
		Log.d(TAG, "ModelName   : " + DevModelName);
		Log.d(TAG, "ModelNumber : " + DevModelNumber);
		Log.d(TAG, "FW Version  : " + FwVersion);

		// If parsing fails, the three values stay empty, and an empty model name matches no table,
		// giving -3.
		boolean updateChk = false;
		boolean getModelNumber = false;
		int odd2type = 1;

		// The Odd1 table is tried first; the Odd2 tables are searched only when no Odd1 model
		// matched.
		for (int i = 0; i < Odd1_ModelNumber.length; i++) {
			if (DevModelName.equalsIgnoreCase(Odd1_ModelName)) {
				if (DevModelNumber.equalsIgnoreCase(Odd1_ModelNumber[i])) {
					getModelNumber = true;
					if (FwVersion != "") {
						int res = VersionCompare(FwVersion, Odd1_Version);
						if (res > 0) { 
							updateChk = true;
							break;
						}
					}
				}
			}
		}

		if (getModelNumber == false && updateChk == false) {
			for (int i = 0; i < Odd2_ModelNumber_CDT.length; i++) {
				if (DevModelName.equalsIgnoreCase(Odd2_ModelName)) {
					if (DevModelNumber.equalsIgnoreCase(Odd2_ModelNumber_CDT[i])) {
						getModelNumber = true;
						// odd2type 3 records a CDT match so that the remaining Odd2 tables are
						// skipped.
						odd2type = 3;
						Log.d(TAG, "Type 3 check FwVersion : " + FwVersion +",Odd2_Version_CDT version:"+Odd2_Version_CDT );
						if (FwVersion != "") {
							int res = VersionCompare(FwVersion, Odd2_Version_CDT);
							if (res > 0) { 
								updateChk = true;
								break;
							}
						}
					}
				}
			}

			// The first Odd2 list and CD-6W are looked up only when the model was not found in the
			// CDT list, which holds newer firmware for the models the two lists share.
			if (odd2type != 3) {
				for (int i = 0; i < Odd2_ModelNumber.length; i++) {
					if (DevModelName.equalsIgnoreCase(Odd2_ModelName)) {
						if (DevModelNumber.equalsIgnoreCase(Odd2_ModelNumber[i])) {
							getModelNumber = true;
							if (FwVersion != "") {
								int res = VersionCompare(FwVersion, Odd2_Version);
								if (res > 0) { 
									updateChk = true;
									break;
								}
							}
						}
					}
				}

				for (int i = 0; i < Odd2_ModelNumber_cd6w.length; i++) {
					if (DevModelName.equalsIgnoreCase(Odd2_ModelName)) {
						if (DevModelNumber.equalsIgnoreCase(Odd2_ModelNumber_cd6w[i])) {
							getModelNumber = true;
							if (FwVersion != "") {
								int res = VersionCompare(FwVersion, Odd2_Version_cd6w);
								if (res > 0) { 
									updateChk = true;
									break;
								}
							}
						}
					}
				}
			}
		}

		if (updateChk == true) {
			return 10;
		}
		if (getModelNumber == false) {
			return -3;
		}
		return 11;
	}

	/**
	 * Returns 1 when myVerString is older than myTarget, 0 when it is equal or newer, and -1 when
	 * either string fails to parse; callers treat only 1 as an update. The three numbers are
	 * compared as integers, most significant first. For IO_3.1.9 against IO_3.1.42, the 3 and the
	 * 1 tie, then 9 < 42 gives 1, where a text comparison would put "9" after "42".
	 */
	static int VersionCompare(String myVerString, String myTarget) {
		Pattern p = Pattern.compile("^IO_(\\d+).(\\d+).(\\d+)$");
		Matcher myVer;
		Matcher Target;

		myVer = p.matcher(myVerString);
		if (!myVer.find()) {
			Log.e(TAG, "Invalid Firmware Version format1 (" + myVerString + ")");
			return -1;
		}

		Target = p.matcher(myTarget);
		if (!Target.find()) {
			Log.e(TAG, "Invalid Firmware Version format2 (" + myTarget + ")");
			return -1;
		}

		if (Integer.parseInt(myVer.group(1)) < Integer.parseInt(Target.group(1))) {
			Log.d(TAG, "upgrade");
			return 1;
		} else if (Integer.parseInt(myVer.group(1)) > Integer.parseInt(Target.group(1))) {
			Log.d(TAG, "downgrade");
			return 0;
		} else if (Integer.parseInt(myVer.group(2)) < Integer.parseInt(Target.group(2))) {
			Log.d(TAG, "upgrade");
			return 1;
		} else if (Integer.parseInt(myVer.group(2)) > Integer.parseInt(Target.group(2))) {
			Log.d(TAG, "downgrade");
			return 0;
		} else if (Integer.parseInt(myVer.group(3)) < Integer.parseInt(Target.group(3))) {
			Log.d(TAG, "upgrade");
			return 1;
		} else if (Integer.parseInt(myVer.group(3)) > Integer.parseInt(Target.group(3))) {
			Log.d(TAG, "downgrade");
			return 0;
		} else {
			Log.d(TAG, "updated");
			return 0;
		}
	}

	/**
	 * True for every result except 10, so a failed fetch, an unknown model or being off the
	 * drive's network all report the firmware as latest.
	 */
	public boolean isODDDrvierVersionLatest() {
		return (handleVersion() != 10);
	}

}
