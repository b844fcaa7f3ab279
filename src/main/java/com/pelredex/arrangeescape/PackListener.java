/*
 * Inventory callback: it unlocks the main level pack only when the query succeeded and the
 * inventory holds a purchase of the main pack SKU.
 */
package com.pelredex.arrangeescape;

import com.pelredex.billing.BillingResult;
import com.pelredex.billing.Inventory;
import com.pelredex.billing.InventoryListener;

final class PackListener implements InventoryListener {
	final MainMenuActivity mainMenu;

	PackListener(MainMenuActivity argMainMenu) {
		mainMenu = argMainMenu;
	}

	@Override
	public final void onInventoryLoaded(BillingResult iabResult, Inventory inventory) {
		boolean packCorrect = false;

		if (iabResult.isFailure()) {
			packCorrect = false;
		} else {
			packCorrect = inventory.hasPurchase("com.pelredex.arrangeescape.levels.mainpack");
		}

		if (packCorrect) {
			mainMenu.unlockMainPack();
		}
	}
}
