/*
 * Stand-in for the store's billing service: the outcome of a billing call. No billing library is
 * available here; see BillingHelper.
 */
package com.pelredex.billing;

public final class BillingResult {
	final boolean success;

	BillingResult(boolean success) {
		this.success = success;
	}

	public final boolean isSuccess() {
		return success;
	}

	public final boolean isFailure() {
		return !success;
	}
}
