/*
 * Opens the USB help page named by the usb_helpfile string from assets/html in a WebView. No
 * WebViewClient is set, so tapped links follow the WebView's default handling.
 */
package com.priravel.dvdplayer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.priravel.dvdmireru.R;

public class ActivityWebViewUsb extends Activity
{
    private WebView mWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activitywebviewlayout);

        mWebView = (WebView) findViewById(R.id.custWebView);


        String t_strHelpFile = getResources().getString(R.string.usb_helpfile);

        mWebView.loadUrl("file:///android_asset/html/" + t_strHelpFile);
    }

}
