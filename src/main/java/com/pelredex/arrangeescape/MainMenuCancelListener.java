/*
 * On dialog cancel, it clears the menu view thread's selection by setting selectedIndex to -1.
 * Nothing happens when there is no menu view.
 */
package com.pelredex.arrangeescape;

import android.content.DialogInterface;

final class MainMenuCancelListener implements DialogInterface.OnCancelListener {
	final MainMenuActivity mainMenu;

	MainMenuCancelListener(MainMenuActivity activity) {
		this.mainMenu = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (this.mainMenu.menuView != null) {
			this.mainMenu.menuView.thread.selectedIndex = -1;
		}

	}
}
