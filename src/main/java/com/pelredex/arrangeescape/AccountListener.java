/*
 * Billing setup callback: on success it marks billing ready on the main menu and queries the
 * inventory, whose result goes to the menu's pack listener.
 */
package com.pelredex.arrangeescape;

import com.pelredex.billing.BillingResult;
import com.pelredex.billing.SetupListener;

final class AccountListener implements SetupListener {
	final MainMenuActivity mainMenu;

	AccountListener(MainMenuActivity argMainMenu) {
		mainMenu = argMainMenu;
	}

	@Override
	public final void onSetupFinished(BillingResult iabResult) {
		if (iabResult.isSuccess()) {
			mainMenu.billingReady = true;
			mainMenu.billingHelper.queryInventory(mainMenu.packListener);
		}
	}
}
