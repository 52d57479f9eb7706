/*
 * Fills the about screen: the item_detail layout's title view gets the aboutTitle string and its
 * message view gets aboutMsg.
 */
package com.priravel.dvdplayer;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.priravel.dvdmireru.R;

public class ActivityDetailInfoView extends Activity 
{



	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_detail);
        
        TextView tv;
        tv = (TextView) findViewById(R.id.detailText_title);
        
        tv.setText(getString(R.string.aboutTitle));
        
        tv	= 	(TextView) findViewById(R.id.detailText_msg);
        
        // The message string is parsed as HTML, so its markup shows as styled text rather than as
        // literal tags.
        tv.setText(Html.fromHtml(getString(R.string.aboutMsg)));
	}	
	
	
	
}
