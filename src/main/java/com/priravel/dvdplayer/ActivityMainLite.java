/*
 * Lighter twin of ActivityMainBase for SDL screens that have no ads and no screen switching. It
 * offers the same toast, delayed-exit and sendCmd helpers and keeps the ad hooks as empty methods,
 * so callers need no changes. Before the parent's onCreate runs, it picks its SKU from one of two
 * string resources depending on mIsUSBMode. Audio focus is requested in onCreate and given back in
 * onDestroy.
 */
package com.priravel.dvdplayer;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.sku.SkuBase;

import org.libsdl.app.SDLActivity;

public class ActivityMainLite extends SDLActivity
{
	protected Toast 		mToast	= null;
	protected boolean 		mIsUserQuitReq = false;

	protected void delayedActivityExit(long delayMSec)
    {
        // Only a pending exit is cancelled, as there is no switch runnable here; replacing it
        // means the latest delay wins.
        mMsgHandler.removeCallbacks(mAutoExitRunnable);
        mMsgHandler.postDelayed(mAutoExitRunnable, delayMSec);
    }
    
    protected void delayedActivityExit()
    {
    	// The default delay is 2500 ms.
    	delayedActivityExit (2500);
    }

    final private Runnable mAutoExitRunnable = new Runnable()
    {
        public void run() 
        {
            mLog.i(mLogTag, "About to exit...");
           
            finish ();
        }
    };
    

    protected int getExitConfirmMsgId ()
    {
         return R.string.pressAgainToast;
    };
    

    protected void toastMsg(String msg, int duration)
    {
    	// Reuses a single toast as the base class does, so later messages replace the one showing.
    	if (mToast == null)
    	{
    		mToast = Toast.makeText(this, msg, duration);
    	}
    	else
    	{
    		mToast.setText(msg);
    		mToast.setDuration(duration);
    	}
    	
		mToast.show();
    }

    protected void toastMsg(int msgId, int duration)
    {
    	if (mToast == null)
    	{
    		mToast = Toast.makeText(this, msgId, duration);
    	}
    	else
    	{
    		mToast.setText(msgId);
    		mToast.setDuration(duration);
    	}
    	
		mToast.show();
    }

	protected void toastMsgShort(String msg)
	{
		toastMsg(msg, Toast.LENGTH_SHORT);
	}

	protected void toastMsgShort(int msgId)
	{
		toastMsg(msgId, Toast.LENGTH_SHORT);
	}

	protected void toastMsgLong(String msg)
	{
		toastMsg(msg, Toast.LENGTH_LONG);
	}

	protected void toastMsgLong(int msgId)
	{
		toastMsg(msgId, Toast.LENGTH_LONG);
	}

	/**
	 * The ad hooks are empty, so code that calls them works in this class without any banner.
	 */
	protected void loadAd(int viewId)
    {};
    
    protected void destroyAd()
    {};
    
    protected void pauseAd()
    {};
    
    protected void resumeAd()
    {};

    protected void setAdVisibility(int visibility)
    {
    	
    };
    
    
    protected Activity getCurrentActivity()
    {
        return this;
    }
   
    @Override
    protected boolean sendCmd (int cmd)
    {
        // Returns false when there is no handler; otherwise returns whether the message was
        // queued.
        if (mMsgHandler == null)
            return false;
        return mMsgHandler.sendEmptyMessage(cmd);
    }
    
    @Override
    public boolean sendCmd (int cmd, Object obj)
    {
        if (mMsgHandler == null)
            return false;
        
        Message m = mMsgHandler.obtainMessage();
        m.what = cmd;
        m.obj = obj;
        
        return mMsgHandler.sendMessage(m);
    }
    

    @Override
    public boolean sendCmd (int cmd, int arg1, int arg2)
    {
        if (mMsgHandler == null)
            return false;
        
        Message m = mMsgHandler.obtainMessage();
        m.what = cmd;
        m.arg1 = arg1;
        m.arg2 = arg2;
        
        return mMsgHandler.sendMessage(m);
    }    
    
	// Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// mIsUSBMode is read here, before super.onCreate: usb_skuCode is used in USB mode and
		// skuCode otherwise.
		if (!mIsUSBMode)
		{
			String t_strSkuCode	= getResources().getString(R.string.skuCode);
			mSkuInstance = SkuBase.getInstance (this, t_strSkuCode);
		}
		else
		{
			String t_strSkuCode	= getResources().getString(R.string.usb_skuCode);
			mSkuInstance = SkuBase.getInstance (this, t_strSkuCode);
		}
        

          // The SKU is resolved before the parent's onCreate, so it is in place during the
          // parent's setup.
          super.onCreate(savedInstanceState);
          
        AudioManager audoMgr = (AudioManager)getSystemService(AUDIO_SERVICE);
        int result = audoMgr.requestAudioFocus(focusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);

        // The focus result is only logged.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                mLog.d(mLogTag, "audio focus granted");
            }
        else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
            {
                mLog.d(mLogTag, "audio focus request failed");
            }
    }
    
    @Override
    protected void onDestroy()
    {
        // The focus requested in onCreate is given back, and the system lets go of the listener.
        ((AudioManager)getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusChangeListener);
        super.onDestroy();
    }

    private  AudioManager.OnAudioFocusChangeListener focusChangeListener =
        new AudioManager.OnAudioFocusChangeListener()
        {
            // Focus changes are ignored.
            public void onAudioFocusChange(int focusChange)
            {
            }
        };
   
    @Override
    protected  void onPause()
    {
        super.onPause();
        
        // Cancels a showing toast when the screen is left.
        if (null != mToast)
        	mToast.cancel();
    }
    

}
