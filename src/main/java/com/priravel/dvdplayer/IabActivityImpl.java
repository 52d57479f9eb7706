/*
 * Asks the billing service about the SKU's single product and keeps the answer in the SKU object.
 * setupIab checks the key before any query. On success, both setupIab and doPurchaseAsync store
 * the purchase through recordPurchase before they report it with sendCmd.
 */
package com.priravel.dvdplayer;

import com.android.vending.billing.BillingService;

/**
 * In-app billing base. setupIab reads from the store whether the SKU's product is bought and
 * doPurchaseAsync buys it. Outcomes arrive through sendCmd: 16386 billing ready, 16385 purchases
 * could not be read, 16390 billing could not be set up, 16387 bought, -1005 cancelled by the user,
 * 16388 purchase not completed.
 */
public class IabActivityImpl extends ActivityMainBase
{

	protected void setupIab(String base64PublicKey)
	{
		// The key must begin with the SKU's checker, or it is not this SKU's key.
		if ((base64PublicKey == null) || !base64PublicKey.startsWith(mSkuInstance.getKeyChecker()))
		{
			sendCmd(16390);
			return;
		}

		// Filled in by the call as { order id, price }.
		String[] t_purchase = new String[2];
		// A failed query skips recordPurchase, so the payment status already stored stays as it
		// was.
		if (BillingService.RESULT_OK != BillingService.query(mSkuInstance.getProductId(), t_purchase))
		{
			sendCmd(16385);
			return;
		}

		recordPurchase(t_purchase);
		sendCmd(16386);
	}

	protected void doPurchaseAsync()
	{
		String[] t_purchase = new String[2];
		int t_nResult = BillingService.purchase(mSkuInstance.getProductId(), t_purchase);

		if (BillingService.RESULT_OK == t_nResult)
		{
			recordPurchase(t_purchase);
			sendCmd(16387);
		}
		else if (BillingService.RESULT_USER_CANCELED == t_nResult)
		{
			sendCmd(-1005);
		}
		else
		{
			sendCmd(16388);
		}
	}

	/**
	 * purchase is { order id, price }; a null order id means the product is not bought.
	 */
	private void recordPurchase(String[] purchase)
	{
		// Only the order id decides: a null price still counts as bought.
		boolean t_bIsBought = (purchase[0] != null);

		// Written on every answer, so a query that finds no purchase stores not bought.
		mSkuInstance.setPaymentStatus(getApplicationContext(), t_bIsBought);
		if (t_bIsBought)
		{
			mSkuInstance.setOrderId(getApplicationContext(), mSkuInstance.getProductId(), purchase[0]);
			mSkuInstance.setPrice(purchase[1]);
		}
	}
}
