/*
 * Shows the in-app purchase screen and drives a purchase. The layout layered on top depends on
 * whether mSkuInstance reports the item as paid: paid users see their order ID and others see a
 * promo. A click checks connectivity and then calls setupIab with the SKU key. Later steps arrive
 * as message codes in processMsg, which starts the purchase once transactions are enabled and
 * reports success, cancellation or failure with toasts.
 */
package com.priravel.dvdplayer;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priravel.dvdmireru.R;
import com.priravel.util.Env;

public class ActivityIAB extends IabActivityImpl
{

	
    public ActivityIAB()
    {
    	super();
    	mLogTag	= "_ActIA";
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		mLog.v(mLogTag, "onCreate()");
        
		super.onCreate(savedInstanceState);

		setContentView(R.layout.iab_view);
    	
    	// A width-to-height ratio below 1.0 means the display is taller than it is wide, and that
    	// case gets the alternate logo.
    	if (Env.getDisplayAspectRatio(this) < 1.0)
    	{
    		ImageView t_imageLogo	= (ImageView) findViewById(R.id.imageView1);
			t_imageLogo.setImageResource(R.drawable.iab_43);
    	}
		 // The promo panel's left padding is three sevenths of the screen width in integer math: a
		 // width of 1080 gives 3240 / 7 = 462.
		 int t_margin    = (Env.getDisplaySize(this).x*3)/7;

		 LayoutInflater t_inflater      = LayoutInflater.from(this);
		 boolean t_bIsPurchased             = mSkuInstance.getPaymentStatus(getApplicationContext());
		 // The chosen layout is inflated into the content root, on top of iab_view rather than
		 // replacing it.
		 if (!t_bIsPurchased)
			 t_inflater.inflate(R.layout.iab_view2, (ViewGroup)findViewById(android.R.id.content));
		 else
			 t_inflater.inflate(R.layout.iab_view3, (ViewGroup)findViewById(android.R.id.content));

        RelativeLayout  t_panel = (RelativeLayout) findViewById(R.id.promoLayout);
        t_panel.setPadding(t_margin, 0, 0, 0);

        if (t_bIsPurchased)
        {
            // Expects at least two entries; the text joins the first and second with "...", as in
            // "ID: A...B".
            String[] t_strOrderId   = mSkuInstance.getOrderId(getApplicationContext());
            String t_strModeText    = "ID: " + t_strOrderId[0] + "..." + t_strOrderId[1];
            TextView tv				= (TextView) findViewById(R.id.promoteTextView);
            tv.setText(t_strModeText);
        }
        

	}
	
  
    @Override 
	public void onBackPressed()
	{
    	mLog.i(mLogTag, "onBackPressed()");

        // Skips a second finish call when the activity is already closing.
        if (isFinishing())
            return;

		finish();
	}
    
    public void onClick(View view) 
    {
        if (!Env.hasInternetConnection(getApplicationContext()))
        {
            toastMsgShort(R.string.internetNotAvailableToast);
        }
        else
        {
          	setupIab(mSkuInstance.getKey());
         }
    }
    


	@Override
	protected boolean processMsg (final Message msg)
	{
		switch (msg.what) 
		{
		case 16386:		// transactions enabled
			doPurchaseAsync();
			break;
			
		case 16387:		// purchase succeeded


    		toastMsgShort(R.string.thankToast1);
    		// Exit is scheduled rather than done at once, which leaves the thank-you toast time to
    		// show.
    		delayedActivityExit();

			break;
			
		case 16385:		// error retrieving transactions
			
			mLog.e(mLogTag, "err retrieving status.");
			break;

		case -1005:		// purchase cancelled by the user
			mLog.e(mLogTag, "purchase incomplete. (" + msg.what + ")");
			toastMsgShort(R.string.purchaseIncompleteToast);
			break;

		case 16388:
			

    		toastMsgShort(R.string.transactionIncompleteToast);
    		break;

		case 16390:
			mLog.e(mLogTag, "transaction configuration failed. (" + msg.what + ")");
			toastMsgShort(R.string.iabUnexpectedErrorMsg);
			break;


		default:
			// Codes not listed here go to the parent's handler, and its result is returned.
			return super.processMsg(msg);
		}
    	
        return true;
	}

}
