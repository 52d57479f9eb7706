/*
 * Finds the Wi-Fi optical drives on the local network over UDP, then queries and switches each
 * drive's access mode and reads its model number through HTTP GET calls to CGI pages on the drive.
 * GetDeviceList uses SendPacket and ReceivePacket to collect replies and maps each MAC to an IP
 * address. The mode, change and model methods take that address, and all of them go through
 * HttpGetString. ChangeDvdMode and ChangeCDRecoMode first call GetDeviceMode and send a change
 * request only when the drive is not already in the target mode.
 */
package jp.wellavio.IodCdDvdControl;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import jp.wellavio.magicalfinder.ReceivePacket;
import jp.wellavio.magicalfinder.SendPacket;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class IodCdDvdControl {
	/**
	 * Kept only to report the package name; no network call uses it.
	 */
	private Context mContext = null;
	private static final String CrrentModeUrl = "http://%s/cgi-bin/GetCurrentMode.cgi";
	private static final String DriveModelUrl = "http://%s/cgi-bin/WiFiDriveCtrl.cgi?IOWiFiODD&cmd_firmware_version";
	private static final String ChageDvdModeUrl = "http://%s/cgi-bin/ChangeUsbMode.cgi?model=IOWiFiODD&mode=1";
	private static final String ChageCdModestrUrl = "http://%s/cgi-bin/ChangeUsbMode.cgi?model=IOWiFiODD&mode=0";
	/**
	 * Timeout in milliseconds, used both for connecting and for each read in HttpGetString.
	 */
	private static final int httpTimeout = 3000;
	// コンストラクタ
	public  IodCdDvdControl(Context context) {
		mContext = context;
	}
	// パッケージ名取得
	public String getPackageName () { return mContext.getPackageName() ;};
	//----------------------------------------------------------------------------
	// iWiFiOddの列挙処理
	//----------------------------------------------------------------------------
	// タイムアウト時間(ms)の間、列挙情報(UDP)を取得する
	public int GetDeviceList(int msTimeout, HashMap<String, String> result)
	{
		// The wait runs in 100 ms steps, so msTimeout below 100 gives zero steps and is rejected
		// with -2.
		final int iTimeoutUnit = 100;
		if ( msTimeout/iTimeoutUnit <= 0 ) return -2;
		if ( result == null) return -2;
		SendPacket send = new SendPacket();
		ReceivePacket receive = new ReceivePacket();
		// Reception starts before the first broadcast, and the 100 ms pause gives the receiver
		// time to start, so early replies are not lost.
		receive.receivePacket(); // UDP受信開始
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			receive.stop();
			return -1;
		}
		try {
			// For example, msTimeout 3000 gives 30 steps: broadcasts go out at steps 0, 10 and 20
			// (once a second). The loop can stop early from step 7 (about 0.7 s) once any data has
			// arrived.
			for (int i = 0; i < msTimeout / iTimeoutUnit; i++) {
				if (i % 10 == 0) send.sendPacket();
				if (i > 6 && receive.receiveStatus() == true && receive.getData().size() >= 1) break;
				Thread.sleep(iTimeoutUnit);
			}
		} catch (Exception e) {
			Log.d("GetDeviceList", e.toString());
			receive.stop();
			return -1;
		}
		// 受信できていなければ空のリストとして扱う
		ArrayList<String> list = receive.receiveStatus() ? receive.getData() : new ArrayList<String>();
		receive.stop();
		// Received items come in records of 10 fields, where field 1 is the command, field 2 the
		// address and field 5 the MAC. A trailing partial record is dropped, so 25 items give 2
		// records.
		for (int i = 0; i < list.size() / 10; i++) {
			int target = i * 10;
			String command = list.get(target+1);
			String address = list.get(target+2);
			String mac = list.get(target+5);
			if (command.equals("27")){
				// The first address seen for a MAC wins, and entries already in the caller's map
				// are kept.
				if(result.get(mac) == null) result.put(mac, address);
			}
		}
		// The count includes any entries the caller put in the map before the call.
		return result.size();
	}
	//----------------------------------------------------------------------------------
	// アクセス方式の確認
	// 引数　iPaddress
	// 戻り値	-2		: パラメータエラー
	//			-1		: HTTP送受信エラー
	//			0,1		: 現在のステータス
	//----------------------------------------------------------------------------------
	public int GetDeviceMode(String iPaddress)
	{
		if (iPaddress == null) return -2;
		int ret = -1;
		try {
			String res = HttpGetString(String.format(CrrentModeUrl, iPaddress), httpTimeout);
			if (res == null) return ret;
			// Any other reply body leaves ret at -1, the same as a failed request.
			if (res.equals("0")) ret = 0;
			if (res.equals("1")) ret = 1;
		} catch (Exception e) {
			Log.d("GetDeviceList", e.toString());
			return -1;
		}
		return ret;
	}
	//----------------------------------------------------------------------------------
	// アクセス方式の設定( ＤＶＤ読込機能)
	// 引数　iPaddress
	// 戻り値	-2		: パラメータエラー
	//			-1		: HTTP送受信エラー
	//			2		: 既に設定済み
	//			0,1,3	: 現在のステータス
	//----------------------------------------------------------------------------------
	public int ChangeDvdMode(String iPaddress)
	{
		if (iPaddress == null) return -2;
		int ret = GetDeviceMode(iPaddress);
		// A negative result from GetDeviceMode is passed through unchanged.
		if (ret != 0 && ret != 1) return ret;
		// Mode 1 is the mode this request sets (mode=1 in the URL), so no request is sent.
		if (ret == 1) return 2;
		try {
			String res = HttpGetString(String.format(ChageDvdModeUrl, iPaddress), httpTimeout);
			if (res == null) return ret;
			if (res.equals("0")) ret = 0;
			if (res.equals("1")) ret = 1;
			// A reply of "2" is reported as 3, which keeps it apart from the "already set" result
			// 2.
			if (res.equals("2")) ret = 3;
		} catch (Exception e) {
			Log.d("GetDeviceList", e.toString());
			return -1;
		}
		return ret;
	 
	}
	//----------------------------------------------------------------------------------
	// アクセス方式の設定( ＣＤ/ＣＤＲＯＭモード)
	// 引数　iPaddress
	// 戻り値	-2		: パラメータエラー
	//			-1		: HTTP送受信エラー
	//			2		: 既に設定済み
	//			0,1		: 現在のステータス
	//----------------------------------------------------------------------------------
	public int ChangeCDRecoMode(String iPaddress)
	{
		if (iPaddress == null) return -2;
		int ret = GetDeviceMode(iPaddress);
		if (ret != 0 && ret != 1) return ret;
		// Mode 0 is the mode this request sets (mode=0 in the URL).
		if (ret == 0) return 2;
		try {
			String res = HttpGetString(String.format(ChageCdModestrUrl, iPaddress), httpTimeout);
			if (res == null) return ret;
			if (res.equalsIgnoreCase("0")) ret = 0;
			if (res.equalsIgnoreCase("1")) ret = 1;
		} catch (Exception e) {
			Log.d("GetDeviceList", e.toString());
			return -1;
		}
		return ret;
	}
	//----------------------------------------------------------------------------------
	// ＤＶＤドライブ情報の取得
	// 引数　iPaddress
	// 戻り値	-2		: パラメータエラー
	//			-1		: HTTP送受信エラー
	//			0		: 取得済み (DriveModel[0]に<DevModelNumber>を格納)
	//----------------------------------------------------------------------------------
	public int GetDVDDriveModel(String iPaddress, String[] DriveModel)
	{
		if (iPaddress == null) return -2;
		int ret = -1;
		String res = null;
		try {
			res = HttpGetString(String.format(DriveModelUrl, iPaddress), httpTimeout);
		} catch (Exception e) {
			return ret;
		}
		if (res == null) return ret;
		// Once a reply has arrived, the result is 0 even if the XML fails to parse. In that case
		// DriveModel[0] gets whatever model text was read before the failure.
		ret = 0;
		String strModel = "";
		String strName = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(res));
			// strName tracks the tag that is currently open, so only text inside DevModelNumber is
			// kept. Text that follows a closing tag is skipped because strName is cleared there.
			while (true) {
				String text;
				switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					strName = parser.getName();
					break;
				case XmlPullParser.END_TAG:
					strName = "";
					break;
				case XmlPullParser.TEXT:
					if (strName != null) {
						if (strName.equalsIgnoreCase("FwVersion")) text = parser.getText();
						if (strName.equalsIgnoreCase("DevModelNumber")) strModel = parser.getText();
						if (strName.equalsIgnoreCase("DevModelName")) text = parser.getText();
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					return 0;
				default:
					break;
				}
				parser.next();
			}
		} catch (Exception e) {
			Log.d("GetDeviceList", e.toString());
		} finally {
			// Runs on every exit from the parse, including the return at END_DOCUMENT, so
			// DriveModel[0] is always written, at least with "".
			DriveModel[0] = strModel;
		}
		return ret;
	}
	//	-----------------------------------------------------
	//	文字列をＨＴＴＰ経由で取得する
	//	-----------------------------------------------------
	static String HttpGetString(String url, int timeout) throws ClientProtocolException, IOException {
		HttpParams httpParams = new BasicHttpParams();
		// The timeout holds for connecting and for each read. A new client is built for each call
		// and shut down after it.
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpGet httpGet = new HttpGet(url);
		ResponseHandler<String> responseHandler = new ResponseHandler<String>(){
			@Override
			public String handleResponse(HttpResponse httpResponse) throws IOException {
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK){
					return EntityUtils.toString(httpResponse.getEntity());
				}
				// Any status other than 200 makes the caller see null instead of an exception.
				return null;
			}
		};
		String ret;
		try {
			ret = httpClient.execute(httpGet, responseHandler);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return ret;
	}
}
