/*
 * Purchase callback. Failed results and other SKUs do nothing. For the main pack it unlocks the
 * pack, reloads the stored credentials and sends the purchase to the server through PurchaseTask.
 */
package com.pelredex.arrangeescape;

import com.pelredex.billing.BillingResult;
import com.pelredex.billing.PurchaseListener;
import com.pelredex.billing.PurchaseRecord;
import app.sync.SaveManager;

final class MainMenuInventoryListener implements PurchaseListener {
	final MainMenuActivity mainMenu;

	MainMenuInventoryListener(MainMenuActivity activity) {
		mainMenu = activity;
	}

	@Override
	public final void onPurchaseFinished(BillingResult result, PurchaseRecord purchase) {
		boolean success;

		if (result.isFailure()) {
		} else if (!purchase.getSku().equals("com.pelredex.arrangeescape.levels.mainpack")) {
		} else {
			// The payload is expected to equal the account's user id written in decimal.
			if (!purchase.getPayload().equals(Integer.toString(this.mainMenu.account.getUserId()))) {
				success = false;
			} else {
				success = true;
			}

			// The unlock runs whatever the outcome of the payload check.
			this.mainMenu.unlockMainPack();
			String credentialBuffer = SaveManager.loadCredentials(this.mainMenu.context);

			// The split is at the first apostrophe, so any later apostrophes stay in the password.
			int indexOfComma = credentialBuffer.indexOf("'");
			this.mainMenu.username = credentialBuffer.substring(0, indexOfComma);
			this.mainMenu.password = credentialBuffer.substring(indexOfComma + 1);

			// The last argument is "" when the payload matched and "NOPAYLOADMATCH" otherwise.
			new PurchaseTask(this.mainMenu, (byte) 0).execute(
					new String[] { this.mainMenu.username, this.mainMenu.password, purchase.getSku(),
							purchase.getPayload(), success ? "" : "NOPAYLOADMATCH" });
		}
	}
}
