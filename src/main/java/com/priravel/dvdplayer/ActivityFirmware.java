/*
 * Asks whether to update the firmware of a Wi-Fi disc drive and runs the update on request. Button
 * clicks and update results become message codes posted to mMsgHandler. processMsg then acts on
 * them on the handler's thread: it finishes, broadcasts LOCAL_ACTION_NO, or stores a success flag
 * through Env before finishing.
 */
package com.priravel.dvdplayer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.priravel.dvdmireru.R;
import com.priravel.util.Env;

import jp.wellavio.wifioddfwuplib.FwupTask;
import jp.wellavio.wifioddfwuplib.WifiOddFwupTask;

public class ActivityFirmware extends ActivityMainBase {

	private static final int msgcode_FINISH 				= -1;
	private static final int msgcode_button_no 				= 17;
	private static final int msgcode_update_success 		= 18;
	
	public final static String LOCAL_ACTION_YES 			= "com.priravel.firmwareupdate_YES";
	public final static String LOCAL_ACTION_NO		 		= "com.priravel.firmwareupdate_NO";
	
	
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.firmware_view);
    }
    
    /**
     * Starts the firmware update in the background. The callback reports only through handler
     * messages, so the outcome is handled in processMsg rather than inside the callback.
     */
    private void TaskUpgrade(){
    	WifiOddFwupTask task = new WifiOddFwupTask(this, new FwupTask.IFwupCallbackListener(){

    	    @Override
    	    public void onFinish(int status) {
    	        // 0: update succeeded, -1: error, 1: cancelled
    	        switch(status){
    	        case 0:
    	            mLog.d("updateFirmware", "UPDATE_SUCCESSED");
    	            mMsgHandler.sendEmptyMessage(msgcode_update_success);
    	            break;
    	        case -1:
    	        // Errors and cancellation are treated the same as the user pressing No.
    	        case 1:
    	        	mMsgHandler.sendEmptyMessage(msgcode_button_no);
    	            break;
    	        default:
    	            break;
    	        }
    	    }

    	});

    	// The thread-pool executor lets this task run in parallel with other AsyncTasks instead of
    	// waiting behind them on the default serial executor.
    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    @Override
	protected boolean processMsg(Message msg) {		
		boolean t_bRet = true;
		switch (msg.what) {
		case msgcode_FINISH:
			this.finish();
			break;
		case msgcode_button_no:
			
			// Tells local listeners that the update was declined, failed or cancelled before the
			// screen closes.
			LocalBroadcastManager.getInstance(this).sendBroadcast (new Intent (LOCAL_ACTION_NO));
			
			this.finish();
			break;
		case msgcode_update_success:
			
			// Records the success under "Firmware_update_result"; no other path in this class sets
			// it.
			Env.setRegString(this, "Firmware_update_result", "success");
			this.finish();
			break;

		default:
			// Unrecognised codes go to the parent's handler, and its result becomes the return
			// value.
			t_bRet = super.processMsg(msg);
			break;
		}
		return t_bRet;
	}
    
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_No:
			mMsgHandler.sendEmptyMessage(msgcode_button_no);
			break;
		case R.id.btn_OK:
			
			TaskUpgrade();
			break;

		case R.id.imageBack:
			mMsgHandler.sendEmptyMessage(msgcode_FINISH);
			break;
			
		}
	}
	
	@Override
	public void onBackPressed() {
	    // The No message is only queued here, so its broadcast and finish run after the back press
	    // has been handled.
	    mMsgHandler.sendEmptyMessage(msgcode_button_no);
	    
		super.onBackPressed();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	
}
