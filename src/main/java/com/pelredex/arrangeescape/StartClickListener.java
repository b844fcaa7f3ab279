/*
 * Offline start: playOffline is set before the dialog is dismissed, so the flag is already set
 * when startOffline runs.
 */
package com.pelredex.arrangeescape;

import android.view.View;

final class StartClickListener implements View.OnClickListener {
	final MainMenuActivity mainMenu;

	StartClickListener(MainMenuActivity argMainMenu) {
		mainMenu = argMainMenu;
	}

	@Override
	public final void onClick(View view) {
		mainMenu.playOffline = true;
		mainMenu.loginDialog.dismiss();
		mainMenu.startOffline();
	}
}
