package com.pelredex.arrangeescape;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import app.game.BoardView;

/**
 * Shows the touch-button layout preview and reports which button was placed
 * into which slot.
 */
public class PreViewActivity extends Activity {

	BoardView previewView;

	/**
	 * Returns the placed button and the selected slot to the caller and ends
	 * the activity.
	 * 
	 * @param fromIndex
	 * @param toIndex
	 */
	public final void finishWithResult(int fromIndex, int toIndex) {
		// Both indices travel as strings. PreferencesActivity parses them back with
		// Integer.parseInt.
		Intent i = new Intent();
		i.putExtra("placed", "" + fromIndex);
		i.putExtra("selectedIndex", "" + toIndex);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Creates the preview view and passes it the button to place.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		if (previewView == null) {
			previewView = new BoardView(this);
		}
		Intent intent = getIntent();
		String placeButtonStr = "";
		try {
			placeButtonStr = intent.getExtras().getString("placeButton");
		} catch (Exception ex) {
			// missing extras leave the default value
		}
		// A missing or empty extra leaves the view's selected button unchanged. A non-numeric
		// value throws NumberFormatException.
		if (placeButtonStr != null && !placeButtonStr.equals("")) {
			previewView.thread.selectedButton = Integer
					.parseInt(placeButtonStr);
		}
		setContentView(previewView);
	}

	@Override
	protected void onDestroy() {
		// The view's thread is flagged and interrupted so it wakes from any wait and sees the stop
		// flag before the activity goes.
		previewView.thread.stopped = true;
		previewView.thread.interrupt();
		super.onDestroy();
	}

	/**
	 * Handles when a key is pressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return (super.onKeyDown(keyCode, event));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
