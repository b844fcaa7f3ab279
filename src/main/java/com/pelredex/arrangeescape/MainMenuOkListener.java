/*
 * Dialog button listener that forwards every button press to onDialogOk, whichever button it was.
 */
package com.pelredex.arrangeescape;

import android.content.DialogInterface;

final class MainMenuOkListener implements DialogInterface.OnClickListener {
	final MainMenuActivity mainMenu;

	MainMenuOkListener(MainMenuActivity activity) {
		this.mainMenu = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.mainMenu.onDialogOk();
	}
}
