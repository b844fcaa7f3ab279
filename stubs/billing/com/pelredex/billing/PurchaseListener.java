/*
 * Stand-in for the store's billing service: told how a purchase ended.
 */
package com.pelredex.billing;

public interface PurchaseListener {
	void onPurchaseFinished(BillingResult result, PurchaseRecord purchase);
}
