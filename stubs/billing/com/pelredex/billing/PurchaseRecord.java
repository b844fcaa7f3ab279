/*
 * Stand-in for the store's billing service: a completed purchase, with the payload the app gave it.
 */
package com.pelredex.billing;

public final class PurchaseRecord {
	final String sku, payload;

	PurchaseRecord(String sku, String payload) {
		this.sku = sku;
		this.payload = payload;
	}

	public final String getSku() {
		return sku;
	}

	public final String getPayload() {
		return payload;
	}
}
