/*
 * Cancelling the dialog this listens to shows the main menu's login dialog again.
 */
package com.pelredex.arrangeescape;

import android.content.DialogInterface;

final class ReshowDialogListener implements DialogInterface.OnCancelListener {
	final MainMenuActivity mainMenu;

	ReshowDialogListener(MainMenuActivity argMainMenu) {
		mainMenu = argMainMenu;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		mainMenu.loginDialog.show();
	}
}
