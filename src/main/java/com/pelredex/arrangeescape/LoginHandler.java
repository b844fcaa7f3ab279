/*
 * Runs LoginThread's UI work on this handler's thread. Message 0 shows the login dialog, and
 * message 1 shows an alert with the thread's stored title and message.
 */
package com.pelredex.arrangeescape;

import android.os.Handler;
import android.os.Message;

final class LoginHandler extends Handler {
	final LoginThread loginThread;

	LoginHandler(LoginThread argLoginThread) {
		loginThread = argLoginThread;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			loginThread.showLoginDialog();
			break;
		case 1:
			loginThread.showAlert(loginThread.dialogTitle, loginThread.dialogMessage);
			break;
		default:
			break;
		}
	}
}
