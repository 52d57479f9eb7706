/*
 * Launch screen that decides whether a license check is needed. When the SKU's policy is not 37,
 * it moves straight on to ActivityMainMixed. Otherwise it sets up license checking, runs the check
 * after 500 ms and reacts to the result codes in processMsg: "allowed" opens ActivityPrepare, an
 * error or exit code closes the screen, and a retry code asks the user whether to check again.
 */
package com.priravel.dvdplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.widget.ImageView;

import com.priravel.dvdmireru.R;
import com.priravel.util.Env;

public class ActivityMain extends LvlActivityImpl 
{
    private boolean m_bIsRetrying           = false;


	public ActivityMain()
	{
		super();
		mLogTag = "_ActM3";
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		mLog.i(mLogTag, "onCreate()");
        super.onCreate(savedInstanceState);

		setContentView(R.layout.start_view);
		
    	if (Env.getDisplayAspectRatio(this) < 1.0)
    	{
    		ImageView t_imageLogo	= (ImageView) findViewById(R.id.Viewlogo);
			t_imageLogo.setImageResource(R.drawable.ic_logo_43);
    	}
    		

		// The return value is not used here.
		Env.getFirstLaunchTime(getApplicationContext());
		

		// policy 37 requires a license check before continuing
		if (mSkuInstance.getLicenseCheckPolicy() != 37)
		{
			delayedActivitySwitch(ActivityMainMixed.class);
		}
		else
		{
	        setupLVL();
	        delayedLicenseCheck(500);
		}
		
	}
	
	
    private void delayedLicenseCheck(long delayMSec)
    {
        // Removing the pending runnable first means repeated calls leave only one check scheduled,
        // timed from the latest call.
        mMsgHandler.removeCallbacks(mDelayedCheckerRunnable);
        mMsgHandler.postDelayed(mDelayedCheckerRunnable, delayMSec);
    }
    
    final private Runnable mDelayedCheckerRunnable = new Runnable()
    {
        public void run() 
        {
            mLog.i(mLogTag, "delayed checker...");
        	
        	checkLicense();
        }
    };

    
    private void confirmRetry()
    {
    	// While the flag is set, further retry requests do not open another dialog.
    	if (m_bIsRetrying)
    		return;
    	
    	m_bIsRetrying   = true;
    	
        AlertDialog.Builder builder= new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            { 
				dialog.dismiss();   
				
           		switch (which)
           		{
           		case DialogInterface.BUTTON_POSITIVE:
                       checkLicense();
                       break;
           		case DialogInterface.BUTTON_NEGATIVE:
                       // Declining goes through the same exit code that processMsg handles.
                       sendCmd (12290);
                       break;
           		}
            }
        }; 

        
        builder.setPositiveButton(R.string.yesBtn, listener);
        builder.setNegativeButton(R.string.noBtn, listener);
        
        // The dialog cannot be dismissed without a choice, so the user must either retry or exit.
        builder.setCancelable(false);
        builder.setMessage(R.string.retryLVL);
        builder.show();
    }
    
    
    @Override
	protected boolean processMsg (final Message msg)
	{
		switch (msg.what) 
		{
		case 12289:		// license error

    		// There is no break: after the error toast, control falls into the exit case.
    		toastMsgShort(R.string.errorTitle);
    		
		case 12290: 	// exit
			
			// A zero delay closes the screen on the handler's next pass.
			delayedActivityExit (0);
			
			break;


		case 12291:		// ask for retry
			
			confirmRetry();
			
			break;
			
		case 12292:		// license allowed

			
			
			// Opens ActivityPrepare at once and finishes this screen.
			delayedActivitySwitch(ActivityPrepare.class, 0, true);
			
			break;
			
			

		default:
			return super.processMsg(msg);
		}

        return true;
	}


}
