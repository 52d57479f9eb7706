/*
 * Shows either HTML passed in the intent or a bundled help page. With the extra "isAbout" set, the
 * "msg" string is rendered directly. Without it, or with no extras at all, the help file named by
 * odd_type_helpfile is loaded from assets/html.
 */
package com.priravel.dvdplayer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priravel.dvdmireru.R;

public class ActivityWebView extends Activity
{
	private WebView mWebView	= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activitywebviewlayout);
		
		mWebView = (WebView) findViewById(R.id.custWebView);
		// Tapped links load in this same view instead of opening an outside browser.
		mWebView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) 
				{
						view.loadUrl(url);
						return true;
				}
			});
		
		
		
		Bundle t_bun		= getIntent().getExtras();
		
		if ((t_bun != null) && t_bun.getBoolean("isAbout"))
		{
			
			
			 String text 	= t_bun.getString("msg");

			 
				// The charset in the MIME type marks the text as UTF-8.
				mWebView.loadData(text,"text/html;charset=UTF-8",null);
		}
		else
		{
		 	String t_strHelpFile = getResources().getString(R.string.odd_type_helpfile);

			mWebView.loadUrl("file:///android_asset/html/"+t_strHelpFile);	
	    }
			
		
			
		
	}


	
}
