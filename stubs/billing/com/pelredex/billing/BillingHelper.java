/*
 * Stand-in for the store's billing service (no billing library is available here). It takes no
 * payment and answers unpaid: the setup succeeds, the inventory holds no purchase and a purchase
 * ends unpaid. Only a test in this package can mark a product bought, through the package-private
 * set below; nothing in the app can.
 */
package com.pelredex.billing;

import android.app.Activity;
import android.widget.Toast;

import java.util.HashSet;

public final class BillingHelper {
	/** Products a test has marked bought. */
	static final HashSet<String> bought = new HashSet<String>();

	public final void startSetup(SetupListener listener) {
		listener.onSetupFinished(new BillingResult(true));
	}

	public final void queryInventory(InventoryListener listener) {
		listener.onInventoryLoaded(new BillingResult(true), new Inventory(new HashSet<String>(bought)));
	}

	/**
	 * Buys the product: completed only for a product a test has marked bought, else it says that
	 * no payment was made and reports a failure.
	 */
	public final void launchPurchaseFlow(Activity activity, String sku, PurchaseListener listener, String payload) {
		if (bought.contains(sku)) {
			listener.onPurchaseFinished(new BillingResult(true), new PurchaseRecord(sku, payload));
		} else {
			Toast.makeText(activity, "Purchase not completed: no payment was made.", Toast.LENGTH_LONG).show();
			listener.onPurchaseFinished(new BillingResult(false), null);
		}
	}
}
