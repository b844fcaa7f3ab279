/*
 * Switches from the login dialog to the create-account dialog: it dismisses the first, then shows
 * the second.
 */
package com.pelredex.arrangeescape;

import android.view.View;

final class ShowDialogListener implements View.OnClickListener {
	final MainMenuActivity mainMenu;

	ShowDialogListener(MainMenuActivity argMainMenu) {
		mainMenu = argMainMenu;
	}

	@Override
	public final void onClick(View view) {
		mainMenu.loginDialog.dismiss();
		mainMenu.createAccountDialog.show();
	}
}
