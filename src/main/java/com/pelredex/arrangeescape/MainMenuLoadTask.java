/*
 * Loads menu data and then the credentials off the main thread, then calls onLoaded on the main
 * thread after both have finished.
 */
package com.pelredex.arrangeescape;

import android.os.AsyncTask;

final class MainMenuLoadTask extends AsyncTask {
	final MainMenuActivity mainMenu;

	private MainMenuLoadTask(MainMenuActivity argMainMenu) {
		mainMenu = argMainMenu;
	}

	/**
	 * The byte argument only selects this package-visible constructor.
	 */
	MainMenuLoadTask(MainMenuActivity argMainMenu, byte dummy) {
		this(argMainMenu);
	}

	@Override
	protected final Object doInBackground(Object... args) {
		mainMenu.loadData();
		mainMenu.loadCredentials();
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		mainMenu.onLoaded();
	}
}
