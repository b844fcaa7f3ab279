/*
 * Routes request results to the main menu: message 104 passes the request's response to
 * handleResponse, and message 105 calls handleRequestFailed.
 */
package com.pelredex.arrangeescape;

import android.os.Handler;
import android.os.Message;

final class MainMenuHandler extends Handler {
	final MainMenuActivity mainMenu;

	MainMenuHandler(MainMenuActivity argMainMenuActivity) {
		mainMenu = argMainMenuActivity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 104:
			mainMenu.handleResponse(mainMenu.request.response);
			break;
		case 105:
			mainMenu.handleRequestFailed();
			break;
		default:
			break;
		}
	}
}
