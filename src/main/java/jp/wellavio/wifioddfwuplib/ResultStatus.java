/*
 * Integer result codes shared by the firmware check and the update. Check outcomes use 10 to 13
 * for non-errors and -2 to -5 for errors; update outcomes use 0, 1 and -1, so a code from one
 * group never equals one from the other.
 */
package jp.wellavio.wifioddfwuplib;

public final class ResultStatus {
	// FWチェック
	// アップデート開始
	public static final int CHK_UPDATE_START = 10;
	// すでにアップデート済み
	public static final int CHK_UPDATE_UNNECESSARY = 11;
	// すでにバージョン確認済み、またはアップデート中
	public static final int CHK_ALREADY = 12;
	// アップデート中
	public static final int CHK_UPDATING = 13;
		
	// Wi-Fi接続エラー(SSID不一致、IPアドレス範囲外)
	public static final int ERROR_CHK_DRIVE_NOT_FOUND = -4;	
	// ネットワークエラー、ファームウェアバージョン取得失敗
	public static final int ERROR_CHK_MODEL = -2;	
	// 対応していないモデル
	public static final int ERROR_CHK_NON_COMPATIBLE_MODEL = -3;	
	// その他のエラー
	public static final int ERROR_CHK_OTHER = -5;
	
	// FWアップデート
	// アップデート成功
	public static final int UPDATE_SUCCESSED = 0;
	// アップデートキャンセル
	public static final int UPDATE_CANCELED = 1;
	// アップデート失敗
	public static final int ERROR_UPDATE_FAILED = -1;
}
