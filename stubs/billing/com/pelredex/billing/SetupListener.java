/*
 * Stand-in for the store's billing service: told when the billing setup has finished.
 */
package com.pelredex.billing;

public interface SetupListener {
	void onSetupFinished(BillingResult result);
}
