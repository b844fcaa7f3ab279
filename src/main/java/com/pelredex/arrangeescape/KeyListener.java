/*
 * Captures the key pressed while the preferences key dialog is open: any key except back updates
 * the pending preference's summary, is stored at the selected key index and closes the dialog.
 */
package com.pelredex.arrangeescape;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class KeyListener implements DialogInterface.OnKeyListener{
	final PreferencesActivity activity;
	
		
	KeyListener(PreferencesActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
		boolean handled = false;
		// For back it returns false, leaving the event to the dialog's default handling.
		if(keyCode != KeyEvent.KEYCODE_BACK){
			PreferencesActivity.showKeySummary(activity.pendingKeyPref, keyCode);
			activity.settings.keyCodes[activity.selectedKeyIndex] = keyCode;
			activity.keyDialog.dismiss();
			handled = true;	
		}
		return handled;
	}
}
