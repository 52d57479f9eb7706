/*
 * Checks that SkuBase keeps the payment flag and order id in state tied to the context rather than
 * to the instance. A second getInstance call reads what the first wrote, and a write through
 * either instance is seen through the other.
 */
package com.priravel.dvdplayer.sku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkuBaseTest {

	@Test
	public void paymentAndOrderAreKeptPerSku() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		SkuBase sku = SkuBase.getInstance(activity);
		assertEquals("LonelyMountain", sku.getSkuCode());

		// A fresh Robolectric application has nothing stored, so the flag starts false.
		assertFalse(sku.getPaymentStatus(activity));
		sku.setPaymentStatus(activity, true);
		sku.setOrderId(activity, "product", "order-1");

		// A later screen builds its own instance and reads the same stored state.
		SkuBase again = SkuBase.getInstance(activity);
		assertTrue(again.getPaymentStatus(activity));
		// getOrderId returns the product and the order id in the order they were set.
		assertArrayEquals(new String[] {"product", "order-1"}, again.getOrderId(activity));

		again.setPaymentStatus(activity, false);
		assertFalse(sku.getPaymentStatus(activity));
	}

}
