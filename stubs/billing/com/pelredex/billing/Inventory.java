/*
 * Stand-in for the store's billing service: the products the player has bought.
 */
package com.pelredex.billing;

import java.util.HashSet;

public final class Inventory {
	final HashSet<String> skus;

	Inventory(HashSet<String> skus) {
		this.skus = skus;
	}

	public final boolean hasPurchase(String sku) {
		return skus.contains(sku);
	}
}
