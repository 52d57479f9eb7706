/*
 * Base class for the app's SDL-backed screens, holding helpers that its subclasses share. Screen
 * changes and exits are scheduled as runnables on mMsgHandler, and each new schedule cancels the
 * pending one, so only the latest takes effect. It also keeps a single reused toast and an
 * optional AdMob banner whose hooks do nothing when no ad unit is set. The sendCmd overloads post
 * commands to mMsgHandler, and audio focus is held from onCreate to onDestroy.
 */
package com.priravel.dvdplayer;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.sku.SkuBase;

import org.libsdl.app.SDLActivity;

public class ActivityMainBase extends SDLActivity
{
	protected Toast 		mToast	= null;
	protected boolean 		mIsUserQuitReq = false;
	/**
	 * 1000 × 60 × 60 × 24 × 15 = 1,296,000,000 ms, computed in long arithmetic because of the L
	 * suffix.
	 */
	protected long 			mTrialLength 	= 1000L*60*60*24*15;	//fifteen days
	
	private AdView 			mAdView			= null;
	private FrameLayout		mAdPanel		= null;
	/**
	 * The switch that is currently scheduled, kept so that a later switch or an exit can cancel
	 * it.
	 */
	private Runnable		mAutoSwitchRunnable	= null;
	

	protected void delayedActivitySwitch (final Class<?> cls)
	{
		// Uses a 2500 ms delay and finishes this screen after starting the new one.
		delayedActivitySwitch (cls, 2500, true);
	}
	
	protected void delayedActivitySwitch (final Class<?> cls, long delayMSec, final boolean t_bNeedFinish)
	{
		// A null target schedules nothing and leaves any pending switch or exit in place.
		if (cls == null)
			return;
		
		if (null != mAutoSwitchRunnable)
		{
			mMsgHandler.removeCallbacks(mAutoSwitchRunnable);
			mAutoSwitchRunnable	= null;
		}
		
        // A pending exit is dropped as well, so the screen is not closed before the switch runs.
        mMsgHandler.removeCallbacks(mAutoExitRunnable);
        
		mAutoSwitchRunnable	= new Runnable()
		{
	        public void run() 
	        {
	            mLog.i(mLogTag, "auto switch");
	        	
	            Intent t_intent = new Intent();
	            // getCurrentActivity supplies the context; in this class it returns this activity.
	            t_intent.setClass(getCurrentActivity(), cls);
	 			startActivity(t_intent);	
	            
	            
	        	// When false, this screen stays on the back stack under the new one.
	        	if (t_bNeedFinish)
	        	{
	        		finish ();
	        	}
	        	

	        }

		};
		
		mMsgHandler.postDelayed(mAutoSwitchRunnable, delayMSec);
		
	}
	
    protected void delayedActivityExit(long delayMSec)
    {
		// A scheduled switch is cancelled too, so once an exit is pending, no new screen opens
		// from an earlier schedule.
		mMsgHandler.removeCallbacks(mAutoSwitchRunnable);
        mMsgHandler.removeCallbacks(mAutoExitRunnable);
        mMsgHandler.postDelayed(mAutoExitRunnable, delayMSec);
    }
    
    protected void delayedActivityExit()
    {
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
    	// One Toast is created and then reused, so a new message replaces the one on screen
    	// instead of queuing behind it.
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

	
    protected AdRequest getAdMobAdRequest()
    {
        AdRequest.Builder builder	= new AdRequest.Builder();
        return builder.build();		
    }   

    protected void loadAd(int viewId)
    {
    	FrameLayout.LayoutParams  t_layoutParam 	= new FrameLayout.LayoutParams(
                          FrameLayout.LayoutParams.WRAP_CONTENT,
                          FrameLayout.LayoutParams.WRAP_CONTENT,
                           Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        String t_strAdUnitId	= mSkuInstance.getAdMobUnitId();
        
        // An empty unit ID means no ad. Both fields are then cleared, which turns destroyAd,
        // pauseAd, resumeAd and setAdVisibility into no-ops.
        if (0 != t_strAdUnitId.compareTo(""))
        {
        	mAdView	= new AdView(this);
        	
        	mAdView.setAdUnitId(t_strAdUnitId);

        	mAdView.setAdSize(AdSize.BANNER);
        	
        	mAdPanel	= (FrameLayout) findViewById (viewId);
        	// The banner is added to the container with the given view ID, centred at its top.
        	mAdPanel.addView(mAdView, t_layoutParam);
            mAdView.loadAd(getAdMobAdRequest());
        }
        else
        {
        	mAdView			= null;
        	mAdPanel		= null;
        }
    }
    
    protected void destroyAd()
    {
		if (null != mAdView)
            mAdView.destroy();
    }
    
    protected void pauseAd()
    {
		if (null != mAdView)
			mAdView.pause();
    }
    
    protected void resumeAd()
    {
		if (null != mAdView)
			mAdView.resume();
    }
    
    protected void setAdVisibility(int visibility)
    {
    	// Only GONE and VISIBLE are applied; INVISIBLE or any other value is ignored.
    	if (View.GONE != visibility && View.VISIBLE != visibility)
    		return;
    	
    	if (null == mAdPanel)
    		return;
    	
    	mAdPanel.setVisibility(visibility);
    }
    
    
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
        
        // obtainMessage takes a Message from the shared pool that already targets mMsgHandler.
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
          // The SKU instance is set before super.onCreate, so it is already available while the
          // parent class creates the activity.
          mSkuInstance  = SkuBase.getInstance (this);
          super.onCreate(savedInstanceState);

        AudioManager audoMgr = (AudioManager)getSystemService(AUDIO_SERVICE);
        int result = audoMgr.requestAudioFocus(focusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);

        // The focus result is only logged; nothing else here depends on it.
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
            // Focus changes are ignored, and nothing pauses or lowers the volume here.
            public void onAudioFocusChange(int focusChange)
            {
            }
        };
   
    @Override
    protected  void onPause()
    {
        super.onPause();
        
        // Pausing cancels any visible toast so it does not stay on screen after the user leaves
        // the activity.
        if (null != mToast)
        	mToast.cancel();
    }
    

}
