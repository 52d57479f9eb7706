/*
 * Shows a help page bundled with the app: the layout's web view loads the HTML file named by the
 * wifi_helpfile string resource, from the html folder of the assets.
 */
package com.priravel.dvdplayer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.priravel.dvdmireru.R;

/**
 * Loads the Wi-Fi drive help page from assets, as ActivityWebViewUsb does for USB drives.
 */
public class ActivityWebViewWifi extends Activity
{
    private WebView mWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activitywebviewlayout);

        mWebView = (WebView) findViewById(R.id.custWebView);

        String t_strHelpFile = getResources().getString(R.string.wifi_helpfile);

        mWebView.loadUrl("file:///android_asset/html/" + t_strHelpFile);
    }

}
