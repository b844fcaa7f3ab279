/*
 * Cancelling the login dialog ends the login thread: finish sets its stop flag and interrupts its
 * idle sleep.
 */
package com.pelredex.arrangeescape;

import android.content.DialogInterface;

final class LoginCancelListener implements DialogInterface.OnCancelListener {
	final LoginThread loginThread;

	LoginCancelListener(LoginThread argLoginThread) {
		loginThread = argLoginThread;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		loginThread.finish();
	}
}
