// Stand-in for the store's in-app billing service (no store can be reached here). It answers "not bought"
// for every product; only a test's own call to markBought() makes the store hold a purchase.
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The store's answers to the app: whether a product is bought (its order id and price) and the outcome of a
 * purchase. With no buyer at the store a purchase of a product not bought ends as cancelled by the user.
 */
public class BillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;

	// product id -> { order id, price }
	private static final Map<String, String[]> sPurchases = new HashMap<String, String[]>();

	/** For tests: the store has sold productId under orderId at price. */
	public static synchronized void markBought(String productId, String orderId, String price) {
		sPurchases.put(productId, new String[] { orderId, price });
	}

	/** For tests: the store forgets every purchase. */
	public static synchronized void reset() {
		sPurchases.clear();
	}

	/**
	 * Looks productId up; purchase[0] and purchase[1] become its order id and price, or stay null when it is
	 * not bought. A product without an id is unavailable.
	 */
	public static synchronized int query(String productId, String[] purchase) {
		if (productId == null)
			return RESULT_ITEM_UNAVAILABLE;
		String[] bought = sPurchases.get(productId);
		if (bought != null) {
			purchase[0] = bought[0];
			purchase[1] = bought[1];
		}
		return RESULT_OK;
	}

	/** Buys productId, filling purchase as query does: OK when the store holds the purchase, else cancelled. */
	public static int purchase(String productId, String[] purchase) {
		int result = query(productId, purchase);
		if (result != RESULT_OK)
			return result;
		return purchase[0] != null ? RESULT_OK : RESULT_USER_CANCELED;
	}
}
