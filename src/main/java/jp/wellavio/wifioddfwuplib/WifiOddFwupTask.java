/*
 * Wraps a firmware check in an AsyncTask with a spinner dialog: the background loop polls
 * FwupCheck every second on one FwupUtil instance until that instance has no update running, then
 * the UI thread reports the first check result. CHK_UPDATE_START and CHK_ALREADY show no alert and
 * do not call the listener here; every other code shows an alert and goes to onFinish.
 */
package jp.wellavio.wifioddfwuplib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class WifiOddFwupTask extends AsyncTask<Void, Void, Integer>{
	/**
	 * Marks that no result has been stored yet; it differs from every ResultStatus code.
	 */
	private static final int DEFAULT = -99;
	private ProgressDialog progressDialog = null;
	private Context mContext = null;
	private FwupTask.IFwupCallbackListener mCallbackListener;
	
	public WifiOddFwupTask(Context context, FwupTask.IFwupCallbackListener callbackListener){
        this.mContext = context;
        this.mCallbackListener = callbackListener;
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		int val = DEFAULT;
		FwupUtil fwupUtil = new FwupUtil(mContext);
		// Only the first FwupCheck result is kept; while the started update runs, later calls on
		// the same instance return CHK_ALREADY, so the loop just waits for isUpdating to turn
		// false. If the first call starts no update, the loop ends after one pass of about one
		// second.
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int resultVal = fwupUtil.FwupCheck(mCallbackListener);
			if(val == DEFAULT){
				val = resultVal;
			}
			// 更新が完了するまで待ちます。
			if(!fwupUtil.isUpdating()){
				break;
			}
			progressDialog.cancel();
		}
		return val;
	}
	
    /**
     * 事前処理
     * プログレスダイアログを生成・表示
     */
    @Override
    protected void onPreExecute() {
	    progressDialog = new ProgressDialog(mContext);
	    progressDialog.setMessage(mContext.getText(R.string.setting_fw_update_checking));
	    progressDialog.setIndeterminate(false);
	    progressDialog.setCancelable(false); // バックキーでダイアログをキャンセルさせない
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.show();
    }
    
    /** 事後処理
	 * プログレスダイアログをキャンセル
	 * 必要であれば、入力された値に応じたアラートを出す
	 */
    @Override
    protected void onPostExecute(Integer resultVal) {
		progressDialog.cancel();
		String message = null;
		switch(resultVal){
			// アップデートを開始
			case ResultStatus.CHK_UPDATE_START:
			case ResultStatus.CHK_ALREADY:
				break;
			// アップデート不要
			case ResultStatus.CHK_UPDATE_UNNECESSARY:
		    	message =  mContext.getString(R.string.setting_fw_update_unnecessary) ;
		    	mCallbackListener.onFinish(resultVal);
		    	break;
		    // エラー(ネットワークエラー、アップデート未対応デバイス、対象デバイスが見つからない、その他)
		    case ResultStatus.ERROR_CHK_DRIVE_NOT_FOUND:
		    case ResultStatus.ERROR_CHK_MODEL:
		    case ResultStatus.ERROR_CHK_NON_COMPATIBLE_MODEL:
		    case ResultStatus.ERROR_CHK_OTHER:
		    // Any other code, including CHK_UPDATING, also gets the not-found message.
		    default:
		    	message =  mContext.getString(R.string.setting_fw_update_not_found) ;
		    	mCallbackListener.onFinish(resultVal);
		    	break;
		}
	
		if (null != message) {
		    // アラート表示
		    new AlertDialog.Builder(mContext)
		    .setTitle(mContext.getString(R.string.setting_fw_update_title))
		    .setMessage(message)
		    .setPositiveButton("OK", null)
		    .show();
		}
	}

}
