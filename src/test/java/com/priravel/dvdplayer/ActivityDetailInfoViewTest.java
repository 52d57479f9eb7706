/*
 * Builds the about screen through its life cycle to visible under Robolectric, then checks its
 * title and the start of its message.
 */
package com.priravel.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.priravel.dvdmireru.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityDetailInfoViewTest {

	@Test
	public void showsTheAboutTitleAndText() {
		ActivityDetailInfoView about = Robolectric.buildActivity(ActivityDetailInfoView.class).setup().get();
		assertEquals("About", ((TextView) about.findViewById(R.id.detailText_title)).getText().toString());
		String text = ((TextView) about.findViewById(R.id.detailText_msg)).getText().toString();
		// Passing text as the message shows the actual text if the check fails. The expected
		// message begins with a line break.
		assertTrue(text, text.startsWith("\nPlays DVD-Video discs"));
	}
}
