/*
 * Login confirm button: it copies the trimmed username and password into the main menu, closes the
 * dialog, and then calls submitLogin, which sees the new values.
 */
package com.pelredex.arrangeescape;

import android.view.View;

final class SettingsConfirmListener implements View.OnClickListener {
	final MainMenuActivity mainMenu;

	SettingsConfirmListener(MainMenuActivity argMainMenu) {
		mainMenu = argMainMenu;
	}

	@Override
	public final void onClick(View view) {
		mainMenu.enteredUser = mainMenu.usernameField.getText().toString().trim();
		mainMenu.enteredPassword = mainMenu.passwordField.getText().toString().trim();
		mainMenu.loginDialog.dismiss();
		mainMenu.submitLogin();
	}
}
