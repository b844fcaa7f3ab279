/*
 * Click listener that starts account creation on the main menu, whatever view was clicked.
 */
package com.pelredex.arrangeescape;

import android.view.View;

final class ButtonClickListener implements View.OnClickListener {
	final MainMenuActivity mainMenu;

	ButtonClickListener(MainMenuActivity argMainMenu) {
		mainMenu = argMainMenu;
	}

	@Override
	public final void onClick(View view) {
		mainMenu.createAccount();
	}
}
