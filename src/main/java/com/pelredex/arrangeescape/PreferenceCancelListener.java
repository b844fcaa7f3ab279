/*
 * Dialog button listener that sets the preferences' selectedKeyIndex to -1 and dismisses the
 * dialog.
 */
package com.pelredex.arrangeescape;

import android.content.DialogInterface;

final class PreferenceCancelListener implements android.content.DialogInterface.OnClickListener {
	final PreferencesActivity preferences;

	PreferenceCancelListener(PreferencesActivity activity) {
		this.preferences = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.preferences.selectedKeyIndex = -1;
		dialog.dismiss();
	}
}
