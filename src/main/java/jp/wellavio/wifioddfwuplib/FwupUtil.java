/*
 * Decides whether a Wi-Fi optical drive at a configurable address should get a firmware update
 * and, when the drive reports it is ready, starts a FwupTask on the thread pool. FwupCheck runs a
 * fixed chain: Wi-Fi SSID and address checks, an HTTP fetch of the drive's version XML, parsing of
 * model name, model number and firmware version, a model-type lookup from the version's major
 * number, then an HTTP status fetch that decides whether to launch the task. Each failing step
 * returns a ResultStatus code. The VerChecked flag and the mFwupTask reference are per-instance
 * state, so repeat calls on the same instance return CHK_ALREADY once the network checks pass.
 */
package jp.wellavio.wifioddfwuplib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class FwupUtil
{
	// ドライブのアドレス (設定 wifiodd.address)
	public static final String OddNetwork1_Url = "http://" + System.getProperty("wifiodd.address", "10.10.10.254");
	// ファームウェアバージョン確認先
	public static final String OddNetwork1_VerUrl = OddNetwork1_Url + "/cgi-bin/WiFiDriveCtrl.cgi?IOWiFiODD&cmd_firmware_version";
	// ファームウェアアップデートPOST先
	public static final String OddNetwork1_PostUrl = OddNetwork1_Url + "/cgi-bin/FirmwareUpgrade.cgi";
	// ファームウェアアップデートプログレス確認先
	public static final String OddNetwork1_ProgressUrl = OddNetwork1_Url + "/cgi-bin/WiFiDriveCtrl.cgi?IOWiFiODD&cmd_firmware_url_upgrade_percentage";
	// ファームウェアアップデートステータス確認先
	public static final String OddNetwork1_StatusUrl = OddNetwork1_Url + "/cgi-bin/WiFiDriveCtrl.cgi?IOWiFiODD&cmd_firmware_url_upgrade_status";
	// ネットワーク関係
	private static String      OddNetwork1_SSID;
	// 10.10.10.x (下位3オクテット, リトルエンディアン)
	private static int         OddNetwork1_MyIp = 0x0A0A0A;

	private static String TAG = "FwupUtil";

	private Context   mContext = null;
	/**
	 * Holds the FwupTask from its launch until its onFinish callback clears it; isUpdating reports
	 * whether it is set.
	 */
	private FwupTask  mFwupTask = null;

	private static final String Odd1_ModelName     = "IOWiFiODD";
	/**
	 * Model numbers accepted when the firmware major version is 1 (model type 1); Odd1_Version is
	 * the reference passed to VersionCompare for them.
	 */
	private static final String[] Odd1_ModelNumber =
	 { "CDRI-W24AI",
	   "DVRP-W8AI",
	   "CDRI-W24AIW" };
	private static final String Odd1_Version       = "IO_1.2.54";

	private static final String Odd2_ModelName     = "IOWiFiODD";
	private static final String[] Odd2_ModelNumber =
	 { "CDRI-W24AI2",
	   "DVRP-W8AI2",
	   "CD-5W",
	   "DVRP-W8AI3" };
	private static final String Odd2_Version       = "IO_3.1.42";

	/**
	 * Model type 3 list, used for firmware major version 4; it repeats two numbers from
	 * Odd2_ModelNumber, so those models match whichever list their firmware major version selects.
	 */
	private static final String[] Odd2_ModelNumber_CDT =
	 { "CD-5W",
	   "DVRP-W8AI3",
	   "CD-5WE",
	   "CD-5WD" };
	private static final String Odd2_Version_CDT   = "IO_4.0.19";

	private static final String[] Odd2_ModelNumber_cd6w =
    { "CD-6W" };
	private static final String Odd2_Version_cd6w    = "IO_6.0.17";
	
	/**
	 * Set once the version XML has been fetched; while true, FwupCheck returns CHK_ALREADY after
	 * the network checks instead of querying the drive again. Cleared on a network mismatch, a
	 * failed status fetch or an "Updating" status.
	 */
	private boolean VerChecked = false;
	
	public FwupUtil(Context context)
	{
		mContext = context;
	}

	public int FwupCheck(FwupTask.IFwupCallbackListener callbackListener)
	{
			// WiFi接続チェック
			WifiManager wifiManager = (WifiManager)mContext.getSystemService(mContext.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// SSIDチェック
			if (OddNetwork1_SSID != null)
			{
				String ssid = wifiInfo.getSSID();
				// The SSID setting is used as a regular expression, so the whole reported SSID
				// must match it.
				if (ssid == null || !ssid.matches(OddNetwork1_SSID))
				{
					VerChecked = false;
					return ResultStatus.ERROR_CHK_DRIVE_NOT_FOUND;
				}
			}
			int myip = wifiInfo.getIpAddress();
			// ネットワークチェック
			if ((myip&0xFFFFFF) != OddNetwork1_MyIp)
			{
				VerChecked = false;
				// 接続ネットワークが違う
				return ResultStatus.ERROR_CHK_DRIVE_NOT_FOUND;
			}
			// 自IPチェック(100 - 200)
			int targetip = (myip >> (8*3)) & 0xff;
			if (targetip < 100 || targetip > 200) {
				VerChecked = false;
				// 範囲外
				return ResultStatus.ERROR_CHK_DRIVE_NOT_FOUND;
			}
			
			// すでにバージョン確認済みではないか確認
			if(VerChecked == true)
			{
				return ResultStatus.CHK_ALREADY;
			}

			// すでにアップデート中ではないか確認
			if (isUpdating())
				return ResultStatus.CHK_ALREADY;
			// Firmware Version 確認
			String readXml = MiscFunc.HttpGetString (OddNetwork1_VerUrl, 1000);
			// One-second timeout; on a null reply VerChecked stays false, so the next call fetches
			// again.
			if (readXml == null)
			{
				return ResultStatus.ERROR_CHK_MODEL;
			}	
			// Set before parsing, so a reply that fails to parse or names an unknown model still
			// counts as checked and later calls return CHK_ALREADY.
			VerChecked = true;
			String ModelName = "";
			String ModelNumber = "";
			String Version = "";
			XmlPullParser parser;
			String target = null;
			// A parse error ends the loop silently; fields not yet read stay empty, and any empty
			// field makes the model match fail below.
			try
			{
				int event;
				parser = Xml.newPullParser();
				parser.setInput(new StringReader(readXml));
				// target holds the name of the open element and is blanked at its end tag, so only
				// text directly inside FwVersion, DevModelNumber or DevModelName is captured;
				// names compare case-insensitively and a repeated element overwrites the earlier
				// value.
				while ((event = parser.getEventType()) != XmlPullParser.END_DOCUMENT) 
				{
					if(event == XmlPullParser.START_TAG)
					{
						target = parser.getName();
					}
					else if(event == XmlPullParser.END_TAG)
					{
						target = "";
					}
					else if(event == XmlPullParser.TEXT && target != null)
					{
						if(target.equalsIgnoreCase("FwVersion"))
							Version = parser.getText();
						
						if(target.equalsIgnoreCase("DevModelNumber"))
							ModelNumber = parser.getText();
						
						if(target.equalsIgnoreCase("DevModelName"))
							ModelName = parser.getText();
					}
					 
					parser.next();
				}

			}
			catch (Exception e) 
			{
			}
			
			Log.d(TAG, "ModelName   : " + ModelName);
			Log.d(TAG, "ModelNumber : " + ModelNumber);
			Log.d(TAG, "FW Version  : " + Version);
			
			int modetype;
			// Picks the model list by firmware major version, e.g. "IO_4.0.19" gives 3 and the CDT
			// list; -1 matches no branch, so both flags stay false.
			modetype = GetModelType(Version);
			
			boolean bOldModel, bNewModel;
			bOldModel = bNewModel = false;
			
			// A model passes only if its name is IOWiFiODD and its number is in the list for its
			// type; both flags are set together on a match.
			if(modetype == 1)
			{
				for(int i=0; i<Odd1_ModelNumber.length; i++)
					if ((ModelName.equalsIgnoreCase(Odd1_ModelName) && ModelNumber.equalsIgnoreCase(Odd1_ModelNumber[i])))
				{
						bOldModel = true;
						bNewModel = true;	
						
						// 比較結果はログ出力のみ
						if(Version != "")
							VersionCompare(Version, Odd1_Version);
				}	
				
			}
			else if(modetype == 2)
			{
					for(int i=0; i<Odd2_ModelNumber.length; i++)
					{
						if ((ModelName.equalsIgnoreCase(Odd2_ModelName) && ModelNumber.equalsIgnoreCase(Odd2_ModelNumber[i])))
						{
							bOldModel = true;
							bNewModel = true;	
							
							if(Version != "")
								VersionCompare(Version, Odd2_Version);
						}
					}
			}
			
			else if(modetype == 3)
			{
				for(int i=0; i<Odd2_ModelNumber_CDT.length; i++)
				{
					if ((ModelName.equalsIgnoreCase(Odd2_ModelName) && ModelNumber.equalsIgnoreCase(Odd2_ModelNumber_CDT[i])))
					{
						bOldModel = true;
						bNewModel = true;
						
						if(Version != "")
							VersionCompare(Version, Odd2_Version_CDT);
					}
				}
			}
			
			else if(modetype == 4)
			{
				for(int i=0; i<Odd2_ModelNumber_cd6w.length; i++)
				{
					if ((ModelName.equalsIgnoreCase(Odd2_ModelName) && ModelNumber.equalsIgnoreCase(Odd2_ModelNumber_cd6w[i])))
					{
						bOldModel = true;
						bNewModel = true;
						
						if(Version != "")
							VersionCompare(Version, Odd2_Version_cd6w);
					}
				}
			}
			
			// ModelNumber Check
			if (bOldModel == false)
			{
				if (bNewModel == false)
				{
					// 対応モデルではない
					return ResultStatus.ERROR_CHK_NON_COMPATIBLE_MODEL;
				}
				return ResultStatus.CHK_UPDATE_UNNECESSARY;
			}
			
			// Three-second timeout; a null reply clears VerChecked so the whole check reruns on
			// the next call.
			String readStatus = MiscFunc.HttpGetString(OddNetwork1_StatusUrl, 3000);
			if (readStatus == null)
			{
				VerChecked = false;
				return ResultStatus.ERROR_CHK_OTHER;
			}
			
			Log.d(TAG, "FWUP Status : " + readStatus);
			
			// ステータス確認
			if (readStatus.equalsIgnoreCase("Update ready") || readStatus.equalsIgnoreCase("Must Update ready"))
			{
				// アップデート可能なステータスになっているのでファームウェアアップデート開始
			    mFwupTask = new FwupTask (mContext, modetype, callbackListener, new FwupTask.IFwupCallbackListenerForUtil() {
			    	@Override
			    	public void onFinish () {
			    		mFwupTask = null;
			    	}
			    });
			    // mFwupTask is assigned before execution, so isUpdating is true from here until
			    // the onFinish callback above clears it; the thread-pool executor lets the task
			    // run while another AsyncTask, such as WifiOddFwupTask's background loop, is still
			    // busy.
			    mFwupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			    
				return ResultStatus.CHK_UPDATE_START;
			}
			else if (readStatus.equalsIgnoreCase("Updating"))
			{
				// すでにアップデート中
				VerChecked = false;
				// VerChecked is cleared so the next call repeats the full check instead of
				// returning CHK_ALREADY.
				return ResultStatus.CHK_UPDATING;
			}
			else
			{
				// 不明なステータスなので何もしない
				return ResultStatus.ERROR_CHK_OTHER;
			}
	}

	/**
	 * Callers poll this to wait for a started update to finish.
	 */
	public boolean isUpdating () {
		return mFwupTask != null;
	}

	/**
	 * 第一引数であるバージョン①が
	 * 第二引数であるバージョン②より大きい、または小さいバージョンか判定します。
	 * @param version1	検証を行うバージョン
	 * @param version2	比較に使用するバージョン
	 * @return	0:バージョン①がバージョン②と等しい(同じバージョン)もしくはバージョン①がバージョン②より大きい
	 *			1:バージョン①がバージョン②より小さい(バージョンアップが必要)
	 *			-1:ファームウェアのバージョンフォーマットが不正
	 */
	static int VersionCompare (String version1, String version2) {
		int intRet;
		// Each number is compared as an integer, major first, e.g. IO_3.1.9 against IO_3.1.42
		// returns 1 because 9 < 42.
		Pattern p = Pattern.compile("^IO_(\\d+).(\\d+).(\\d+)$");
		Matcher m1 = p.matcher(version1);
		if (!m1.find()) {
			intRet = -1;
			Log.e(TAG, "Invalid Firmware Version format1 (" + version1 + ")");
			return intRet;
		}
		Matcher m2 = p.matcher(version2);
		if (!m2.find()) {
			intRet = -1;
			Log.e(TAG, "Invalid Firmware Version format2 (" + version2 + ")");
			return intRet;
		}
		//1番目の数字
		if (Integer.parseInt(m1.group(1)) < Integer.parseInt(m2.group(1))) { intRet = 1;Log.d(TAG, "upgrade"); return intRet; }
		if (Integer.parseInt(m1.group(1)) > Integer.parseInt(m2.group(1))) { intRet = 0;Log.d(TAG, "downgrade"); return intRet; }
		//2番目の数字
		if (Integer.parseInt(m1.group(2)) < Integer.parseInt(m2.group(2))) { intRet = 1;Log.d(TAG, "upgrade"); return intRet; }
		if (Integer.parseInt(m1.group(2)) > Integer.parseInt(m2.group(2))) { intRet = 0;Log.d(TAG, "downgrade"); return intRet; }
		//3番目の数字
		if (Integer.parseInt(m1.group(3)) < Integer.parseInt(m2.group(3))) { intRet = 1;Log.d(TAG, "upgrade"); return intRet; }
		if (Integer.parseInt(m1.group(3)) > Integer.parseInt(m2.group(3))) { intRet = 0;Log.d(TAG, "downgrade"); return intRet; }

		// All three numbers equal gives 0, the same result as a newer version1.
		intRet = 0;
		Log.d(TAG, "updated");
		return intRet;
	}
	/**
	release version
	return 1: CDRI-W24AI
	return 2: CDRI-W24AI2 Trend
	return 3: CD-5W CDTECH
	return 4: CD-6W
	return -1: 不明
	*/
	static int GetModelType (String version) {
		int intRet;
		// Only the major number decides the type: 1, 3, 4 and 6 map to types 1 to 4; e.g.
		// IO_6.0.17 gives 4, while IO_2.0.0 or an empty string gives -1.
		Pattern p = Pattern.compile("^IO_(\\d+).(\\d+).(\\d+)$");
		Matcher m1 = p.matcher(version);
		if (!m1.find()) {
			intRet = -1;
			Log.e(TAG, "Invalid Firmware Version format1 (" + version + ")");
			return intRet;
		}
		
		if (Integer.parseInt(m1.group(1)) == 1)
		{
			intRet = 1;
			Log.d(TAG, "CDRI-W24AI");
			return intRet;
		}
		
		if (Integer.parseInt(m1.group(1)) == 3)
		{	
			intRet = 2;
			Log.d(TAG, "CDRI-W24AI2 Trend");
			return intRet;
		}
		
		if (Integer.parseInt(m1.group(1)) == 4)
		{
			intRet = 3;
			Log.d(TAG, "CD-5W CDTECH");
			return intRet;
		}
		
		if (Integer.parseInt(m1.group(1)) == 6)
		{	
			intRet = 4;
			Log.d(TAG, "CD-6W");
			return intRet;
		}

		intRet = -1;
		Log.d(TAG, "Not Found Model Type");
		return intRet;
	}
	
}
