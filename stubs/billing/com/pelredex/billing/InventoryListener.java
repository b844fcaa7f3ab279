/*
 * Stand-in for the store's billing service: told the player's purchases.
 */
package com.pelredex.billing;

public interface InventoryListener {
	void onInventoryLoaded(BillingResult result, Inventory inventory);
}
