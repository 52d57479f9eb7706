/*
 * Holds only public static final int constants: packet type codes, setting result codes,
 * parameters for the wide-area device search, and IDs for its user data.
 */
package jp.wellavio.magicalfinder.value;

public class SFValue {
	// デバイス広域探索用パケット種類
	public static final int APF_DISCOVER = 0;
	public static final int APF_REPLY = 1;
	public static final int APF_SETUP = 2;
	public static final int APF_AUTH = 3;
	public static final int APF_UNLOCK = 4;
	public static final int APF_RR_REPLY = 5;
	public static final int APF_RA_REPLY = 6;
	public static final int APF_LANDISK_REPLY = 7;
	public static final int APF_NAS_REPLY = 21;
	public static final int APF_IPCAM_REPLY = 22;
	public static final int APF_STB_REPLY = 23;
	public static final int APF_IPTUNER_REPLY = 24;
	public static final int APF_VPNBOX_REPLY = 25;

	// WiFiODD用探索パケット種類
	public static final int APF_WAP_REPLY = 0x10;
	public static final int APF_WRT_REPLY = 0x11;
	public static final int APF_WCB_REPLY = 0x12;
	public static final int APF_WRP_REPLY = 0x13;
	public static final int APF_RT_REPLY = 0x14;
	
	// WiFiODD用探索パケット種類(Wired device)
	public static final int APF_WIRED_DEVICE_REPLY = 0x1A;
	public static final int APF_WIFIODD_REPLY = 0x1B;
	

	/**
	 * Zero is neither result, so an unset int field reads as neither OK nor NG.
	 */
	public static final int RESULT_SETTING_OK = 1;
	public static final int RESULT_SETTING_NG = 2;

	// デバイス広域探索用パラメータ
	public static final int DEFAULT_PORT = 51065;
	public static final int BUFSIZE = 132;
	public static final int WAIT_TIME = (1000 * 10); // 10秒.
	public static final int SPLASH_TIME = 1500; // 1.5秒.

	// デバイス広域探索active user data for WxxBOX
	public static final int MANUAL_ID = 1;
	public static final int UPDATE_ID = 2;
	public static final int VERSION_ID = 3;
	public static final int DEVICE_IP_ID = 4;
}
