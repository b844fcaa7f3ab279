/*
 * Clears the selected key index and dismisses the preferences key dialog when that dialog is
 * cancelled.
 */
package com.pelredex.arrangeescape;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener{
	final PreferencesActivity activity;	
	
	CancelListener(PreferencesActivity activity){
		this.activity = activity;
	}
	
	
	@Override
	public final void onCancel(final DialogInterface dialog) {
		activity.selectedKeyIndex = -1;
		activity.keyDialog.dismiss();	
	}	
}
