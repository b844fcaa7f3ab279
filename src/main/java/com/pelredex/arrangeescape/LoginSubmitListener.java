/*
 * Submit button: it closes the login dialog and then queues the login step on LoginThread, which
 * reads the fields afterwards.
 */
package com.pelredex.arrangeescape;

import android.view.View;

final class LoginSubmitListener implements View.OnClickListener {
	final LoginThread loginThread;

	LoginSubmitListener(LoginThread argLoginThread) {
		loginThread = argLoginThread;
	}

	@Override
	public final void onClick(View view) {
		loginThread.loginDialog.dismiss();
		loginThread.requestLogin();
	}
}
