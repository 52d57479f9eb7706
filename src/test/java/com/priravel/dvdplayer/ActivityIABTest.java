/*
 * Presses the buy button three times: with no network, with a network but nothing sold, and after
 * the product is marked bought. Each time it checks the latest toast, and for the last two the
 * stored payment status and whether the screen finishes.
 */
package com.priravel.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.BillingService;
import com.priravel.dvdmireru.R;
import com.priravel.dvdplayer.sku.SkuBase;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityIABTest {

	@After
	public void forgetPurchases() {
		BillingService.reset();
	}

	@Test
	public void buysOnlyWhatTheStoreSoldThenThanksAndLeaves() {
		ActivityIAB iab = Robolectric.buildActivity(ActivityIAB.class).setup().get();
		// Takes the buy button as the second child of imageView1's parent, so this depends on the
		// order of the layout.
		View buy = ((ViewGroup) iab.findViewById(R.id.imageView1).getParent()).getChildAt(1);
		SkuBase sku = SkuBase.getInstance(iab);
		ConnectivityManager cm = (ConnectivityManager) iab.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();

		// With no active network, the internet toast appears without any looper idle.
		shadowOf(cm).setActiveNetworkInfo(null);
		buy.performClick();
		assertEquals(iab.getString(R.string.internetNotAvailableToast), ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(network);
		buy.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(iab.getString(R.string.purchaseIncompleteToast), ShadowToast.getTextOfLatestToast());
		// Nothing has been sold yet, so the attempt ends incomplete and the product stays unpaid.
		assertFalse(sku.getPaymentStatus(iab));

		BillingService.markBought(sku.getProductId(), "GPA.0001", "300");
		buy.performClick();
		// Advances the main looper by 2500 ms, so tasks posted with delays up to then run before
		// the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(iab.getString(R.string.thankToast1), ShadowToast.getTextOfLatestToast());
		assertTrue(sku.getPaymentStatus(iab));
		assertTrue(iab.isFinishing());
	}
}
