/*
 * Settings screen that mirrors a Preferences object. onCreate loads the stored values, inflates
 * the entries from a resource, binds them to fields, and copies the values into them through
 * loadSettings. Clickable entries share one listener, which calls back into promptForKey and
 * openPreview. Key binding runs through a dialog whose listeners use the selectedKeyIndex and
 * pendingKeyPref fields set just before it opens. Button placement goes through PreViewActivity,
 * and its result is written into settings.slotValues. Pressing back checks that each required
 * touch button has a slot; it then either shows a dialog listing the missing buttons or saves and
 * closes.
 */
package com.pelredex.arrangeescape;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import app.sync.Preferences;

/**
 * Settings screen for display, replay, key bindings and the touch-button
 * layout.
 */
public class PreferencesActivity extends PreferenceActivity {

	/**
	 * Plain entries that act only on click; most of them get the shared clickListener in onCreate.
	 * pendingKeyPref holds the entry whose key the open dialog is setting.
	 */
	Preference accountSettingsPref, changeUserPref, leftKeyPref, rightKeyPref,
			upKeyPref, downKeyPref, portableKeyPref, teleportKeyPref,
			pauseKeyPref, undoKeyPref, pendingKeyPref, tboPreviewPref, igoShowPreviewPref,
			tboDefaultsPref, kblDefaultsPref,clearTouchButtonsPref,
			removeTouchButtonPref, placeTouchLeftPref, placeTouchRightPref,
			placeTouchUpPref, placeTouchDownPref, placeTouchPortablePref,
			placeTouchTeleportPref ;
	/**
	 * Dialog created by promptForKey; its cancel and key listeners receive this activity.
	 */
	AlertDialog keyDialog;
	CheckBoxPreference showMovesPref, showTouchButtonsPref,
			showPauseAndUndoPref, useUpKeyPref, replayShowMovesPref,
			replayShowTouchButtonsPref, replayCenterCharacterPref,
			centerCharacterPref, hideUnusedKeysPref;
	ListPreference gameSizePref, animSpeedPref, touchRepeatRatePref,
			keyRepeatRatePref,
			buttonSizesPref, replayGameSizePref, replayAnimSpeedPref;
	Context context;
	/**
	 * Index of the binding being set; stays -1 until promptForKey runs.
	 */
	int selectedKeyIndex = -1;
	/**
	 * In-memory settings, loaded in onCreate and written back only by saveSettings.
	 */
	Preferences settings;
	/**
	 * A single listener shared by every clickable entry, constructed with this activity.
	 */
	Preference.OnPreferenceClickListener clickListener = new PreferenceClickListener(this);
	/**
	 * If set, it is finished when back closes the screen.
	 */
	LoginThread loginThread;

	/**
	 * Loads the stored settings and binds the preference entries.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(icicle);
		context = this;
		settings = new Preferences(this);
		// Settings must be loaded before loadSettings copies them into the entries at the end of
		// onCreate.
		settings.load();
		// Every findPreference below looks up a key in this resource, so the keys here must match
		// the resource.
		addPreferencesFromResource(R.layout.prefs);

		accountSettingsPref = findPreference("accountSettings");
		accountSettingsPref.setOnPreferenceClickListener(clickListener);
		
		changeUserPref = findPreference("changeUser");
		changeUserPref.setOnPreferenceClickListener(clickListener);

		// List and checkbox entries get no listener; their values are read back in saveSettings.
		gameSizePref = (ListPreference) findPreference("gameSize");
		animSpeedPref = (ListPreference) findPreference("animSpeed");
		touchRepeatRatePref = (ListPreference) findPreference("tbrr");
		keyRepeatRatePref = (ListPreference) findPreference("kbrr");
		igoShowPreviewPref = findPreference("igoShowPreview");
		igoShowPreviewPref.setOnPreferenceClickListener(clickListener);
		
		showMovesPref = (CheckBoxPreference) findPreference("showMoves");
		showTouchButtonsPref = (CheckBoxPreference) findPreference("showTouchButtons");
		showPauseAndUndoPref = (CheckBoxPreference) findPreference("showPauseAndUndo");
		useUpKeyPref = (CheckBoxPreference) findPreference("useUpKey");
		centerCharacterPref = (CheckBoxPreference) findPreference("centerCharacter");
		hideUnusedKeysPref = (CheckBoxPreference) findPreference("hideUnusedKeys");

		kblDefaultsPref = findPreference("kblDefaults");
		kblDefaultsPref.setOnPreferenceClickListener(clickListener);

		leftKeyPref = findPreference("setLeftKey");
		leftKeyPref.setOnPreferenceClickListener(clickListener);

		rightKeyPref = findPreference("setRightKey");
		rightKeyPref.setOnPreferenceClickListener(clickListener);

		upKeyPref = findPreference("setUpKey");
		upKeyPref.setOnPreferenceClickListener(clickListener);

		downKeyPref = findPreference("setDownKey");
		downKeyPref.setOnPreferenceClickListener(clickListener);

		portableKeyPref = findPreference("setPortableKey");
		portableKeyPref.setOnPreferenceClickListener(clickListener);

		teleportKeyPref = findPreference("setTeleportKey");
		teleportKeyPref.setOnPreferenceClickListener(clickListener);

		pauseKeyPref = findPreference("setPauseKey");
		pauseKeyPref.setOnPreferenceClickListener(clickListener);

		undoKeyPref = findPreference("setUndoKey");
		undoKeyPref.setOnPreferenceClickListener(clickListener);

		tboPreviewPref = findPreference("tboPreview");
		tboPreviewPref.setOnPreferenceClickListener(clickListener);

		tboDefaultsPref = findPreference("tboDefaults");
		tboDefaultsPref.setOnPreferenceClickListener(clickListener);

		buttonSizesPref = (ListPreference) findPreference("buttonSizes");

		clearTouchButtonsPref = findPreference("clearTouchButtons");
		clearTouchButtonsPref.setOnPreferenceClickListener(clickListener);

		removeTouchButtonPref = findPreference("removeTouchButton");
		removeTouchButtonPref.setOnPreferenceClickListener(clickListener);

		placeTouchLeftPref = findPreference("placeTouchLeft");
		placeTouchLeftPref.setOnPreferenceClickListener(clickListener);

		placeTouchRightPref = findPreference("placeTouchRight");
		placeTouchRightPref.setOnPreferenceClickListener(clickListener);

		placeTouchUpPref = findPreference("placeTouchUp");
		placeTouchUpPref.setOnPreferenceClickListener(clickListener);

		placeTouchDownPref = findPreference("placeTouchDown");
		placeTouchDownPref.setOnPreferenceClickListener(clickListener);

		placeTouchPortablePref = findPreference("placeTouchPortable");
		placeTouchPortablePref.setOnPreferenceClickListener(clickListener);

		placeTouchTeleportPref = findPreference("placeTouchTeleport");
		placeTouchTeleportPref.setOnPreferenceClickListener(clickListener);

		replayShowMovesPref = (CheckBoxPreference) findPreference("replayShowMoves");
		replayShowTouchButtonsPref = (CheckBoxPreference) findPreference("replayShowTouchButtons");
		replayCenterCharacterPref = (CheckBoxPreference) findPreference("replayCenterCharacter");
		replayGameSizePref = (ListPreference) findPreference("replayGameSize");
		replayAnimSpeedPref = (ListPreference) findPreference("replayAnimSpeed");
		// Runs last, once every field has been bound.
		loadSettings();
	}
	
	/**
	 * List entries hold strings, so int settings are stored as "" + value here and parsed back in
	 * saveSettings.
	 */
	public final void loadSettings() {
		gameSizePref.setValue("" + settings.tileSize);
		animSpeedPref.setValue("" + settings.animSpeed);
		touchRepeatRatePref.setValue("" + settings.touchRepeatRate);
		keyRepeatRatePref.setValue("" + settings.keyRepeatRate);
		
		showMovesPref.setChecked(settings.showMoveCounter);
		showTouchButtonsPref.setChecked(settings.showControls);
		showPauseAndUndoPref.setChecked(settings.showButtons);
		useUpKeyPref.setChecked(settings.autoClimb);
		centerCharacterPref.setChecked(settings.centerCharacter);
		hideUnusedKeysPref.setChecked(settings.hideUnavailableControls);
		
		// The slot count is shown through the button sizes list.
		buttonSizesPref.setValue("" + settings.getSlotCount());
		
		replayShowMovesPref.setChecked(settings.replayShowMoves);
		replayShowTouchButtonsPref.setChecked(settings.replayShowTouchButtons);
		replayCenterCharacterPref.setChecked(settings.replayCenterCharacter);
		replayGameSizePref.setValue("" + settings.replayTileSize);
		replayAnimSpeedPref.setValue("" + settings.replayAnimSpeed);
		
		updateKeySummaries();
	}

	/**
	 * Saves the current entries, then starts PreViewActivity with the slot index as the string
	 * extra "placeButton". The result comes back in onActivityResult as "selectedIndex" and
	 * "placed".
	 */
	public final void openPreview(int toIndex) {
		saveSettings();
		Intent i = new Intent(context, PreViewActivity.class);
		i.putExtra("placeButton", "" + toIndex);
		startActivityForResult(i, 0);
	}

	/**
	 * Asks the user to press the key to bind to the given entry.
	 * 
	 * @param pref
	 * @param index
	 */
	public final void promptForKey(Preference pref, int index) {
		// These two fields record which binding the open key dialog is for. index must be a valid
		// position in Theme.keyLabels.
		selectedKeyIndex = index;
		pendingKeyPref = pref;
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setCancelable(true);
		// index selects the label, so it must be within Theme.keyLabels.
		String message = "Press desired key for " + Theme.keyLabels[index];
		b.setTitle(message);
		// The positive button is labelled Cancel and handled by PreferenceCancelListener.
		b.setPositiveButton("Cancel", new PreferenceCancelListener(this));
		keyDialog = b.create();
		// A dialog cancel goes to CancelListener, and key presses go to KeyListener; each is given
		// this activity.
		keyDialog.setOnCancelListener(new CancelListener(this));
		keyDialog.setOnKeyListener(new KeyListener(this));
		keyDialog.show();
	}

	/**
	 * Sets the entry's summary to a readable key name. Letters and digits are computed from the
	 * code's offset from KEYCODE_A or KEYCODE_0; for example, KEYCODE_C is two past KEYCODE_A,
	 * giving char 65 + 2 = 'C'. The listed special keys get fixed names.
	 */
	static void showKeySummary(Preference pref, int keyCode) {
		StringBuilder keyName = new StringBuilder();
		keyName.append("Set to Key: ");
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
			keyName.append(Character.toString((char) (keyCode + 65 - KeyEvent.KEYCODE_A)));
		else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
			keyName.append(Character.toString((char) (keyCode + 48 - KeyEvent.KEYCODE_0)));
		else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			keyName.append("Up");
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			keyName.append("Down");
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			keyName.append("Left");
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			keyName.append("Right");
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			keyName.append("Volume Up");
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			keyName.append("Volume Down");
		} else if (keyCode == KeyEvent.KEYCODE_COMMA) {
			keyName.append(",");
		} else if (keyCode == KeyEvent.KEYCODE_PERIOD) {
			keyName.append(".");
		} else if (keyCode == KeyEvent.KEYCODE_ALT_LEFT) {
			keyName.append("Alt");
		} else if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
			keyName.append("Left Shift");
		} else if (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
			keyName.append("Right Shift");
		} else if (keyCode == KeyEvent.KEYCODE_TAB) {
			keyName.append("Tab");
		} else if (keyCode == KeyEvent.KEYCODE_SPACE) {
			keyName.append("Space");
		} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			keyName.append("Enter");
		} else if (keyCode == KeyEvent.KEYCODE_DEL) {
			keyName.append("Backspace");
		} else if (keyCode == KeyEvent.KEYCODE_MINUS) {
			keyName.append("-");
		} else if (keyCode == KeyEvent.KEYCODE_EQUALS) {
			keyName.append("=");
		} else if (keyCode == KeyEvent.KEYCODE_BACKSLASH) {
			keyName.append("\\");
		} else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
			keyName.append("Page Up");
		} else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
			keyName.append("Page Down");
		} else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
			keyName.append("Escape");
		} else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
			keyName.append("Delete");
		} else if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT) {
			keyName.append("Control");
		} else if (keyCode == KeyEvent.KEYCODE_CAPS_LOCK) {
			keyName.append("Caps Lock");
		} else {
			// Any code not listed above is shown as "Unknown (code)".
			keyName.append("Unknown (");
			keyName.append(keyCode);
			keyName.append(")");
		}
		pref.setSummary(keyName.toString());
	}

	/**
	 * Update the preferences menu so that key events display to
	 * user their currently bound shortcut.
	 */
	public final void updateKeySummaries() {
		// Uses keyCodes indices 0 to 5, 7 and 8. Index 4 feeds the teleport entry and index 5 the
		// portable entry.
		showKeySummary(leftKeyPref, settings.keyCodes[0]);
		showKeySummary(rightKeyPref, settings.keyCodes[1]);
		showKeySummary(upKeyPref, settings.keyCodes[2]);
		showKeySummary(downKeyPref, settings.keyCodes[3]);
		showKeySummary(teleportKeyPref, settings.keyCodes[4]);
		showKeySummary(portableKeyPref, settings.keyCodes[5]);
		showKeySummary(pauseKeyPref, settings.keyCodes[7]);
		showKeySummary(undoKeyPref, settings.keyCodes[8]);
	}

	/**
	 * Copies the entries into the Preferences object and calls its save()
	 * method.
	 */
	public final void saveSettings() {
		
		// Integer.parseInt throws NumberFormatException on a non-numeric value, so every list
		// entry's values must be integers.
		settings.tileSize = Integer.parseInt(gameSizePref.getValue());
		settings.animSpeed = Integer.parseInt(animSpeedPref.getValue());
		settings.touchRepeatRate = Integer.parseInt(touchRepeatRatePref.getValue());
		settings.keyRepeatRate = Integer.parseInt(keyRepeatRatePref.getValue());
		
		settings.showMoveCounter = showMovesPref.isChecked();
		settings.showControls = showTouchButtonsPref.isChecked();
		settings.showButtons = showPauseAndUndoPref.isChecked();
		settings.autoClimb = useUpKeyPref.isChecked();
		settings.centerCharacter = centerCharacterPref.isChecked();
		settings.hideUnavailableControls = hideUnusedKeysPref.isChecked();
		
		// The chosen button size value is stored as the slot count.
		settings.setSlotCount(Integer.parseInt(buttonSizesPref.getValue()));
		
		settings.replayShowMoves = replayShowMovesPref.isChecked();
		settings.replayShowTouchButtons = replayShowTouchButtonsPref.isChecked();
		settings.replayCenterCharacter = replayCenterCharacterPref.isChecked();
		settings.replayTileSize = Integer.parseInt(replayGameSizePref.getValue());
		settings.replayAnimSpeed = Integer.parseInt(replayAnimSpeedPref.getValue());
		
		// Nothing is persisted until this call; the assignments above change only the in-memory
		// object.
		settings.save();
	}

	/**
	 * Reads in data from the intent, being the new touch-button configuration.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result from PreViewActivity arrives here. If data is null, as on a plain back,
		// getStringExtra throws, the exception is caught, and both strings stay null.
		super.onActivityResult(requestCode, resultCode, data);
		String toIndexStr = null;
		String fromIndexStr = null;
		try {
			toIndexStr = data.getStringExtra("selectedIndex");
			fromIndexStr = data.getStringExtra("placed");
		} catch (Exception ex) {
			// missing data is handled by the check below
		}
		// Only a result carrying both values changes the slots.
		if (toIndexStr != null && fromIndexStr != null) {
			int selectedIndex = Integer.parseInt(toIndexStr);
			int placedButton = Integer.parseInt(fromIndexStr);
			// For example, with 4 slots and selectedIndex 6, a 7-slot array is built: indices 0 to
			// 3 are copied, 4 and 5 are set to 255, and 6 gets placedButton.
			if (selectedIndex >= settings.slotValues.length) {
				// grow the slot array, marking new slots as empty (255)
				int[] tempArr = new int[selectedIndex + 1];
				for (int i = 0; i < settings.slotValues.length; i++) {
					tempArr[i] = settings.slotValues[i];
				}
				for (int i = settings.slotValues.length; i < tempArr.length; i++) {
					tempArr[i] = 255;
				}
				tempArr[selectedIndex] = placedButton;
				settings.slotValues = tempArr;
			} else {
				// This overwrites whatever button the slot held; a copy of the same button in
				// another slot stays where it is.
				settings.slotValues[selectedIndex] = placedButton;
			}
		}
	}

	/**
	 * On back, checks that every required touch button has been placed
	 * before saving and closing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back triggers validation; other keys pass straight to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Button ids 0 to 8 are tracked, so each slot value must be 255 or within 0 to 8.
			boolean buttonPlaced[] = new boolean[9];
			for (int i = 0; i < 9; i++) {
				buttonPlaced[i] = false;
			}
			for (int i = 0; i < settings.slotValues.length; i++) {
				if (settings.slotValues[i] != 255) {
					buttonPlaced[settings.slotValues[i]] = true;
				}
			}
			String message = "";
			// Only ids 0 to 5 are required, and id 2 is excused when useUpKey is checked. Each
			// missing id adds a newline and its Theme.keyLabels entry.
			for (int i = 0; i < 6; i++) {
				if (buttonPlaced[i] == false) {
					if (i == 2 && useUpKeyPref.isChecked() == true) {
						continue;
					}
					message += "\n" + Theme.keyLabels[i];
				}
			}
			if (!message.equals("")) {
				// Drops the leading newline. Any newline left means two or more buttons are
				// missing; for example, missing ids 0 and 3 give two lines and the list form of
				// the message.
				message = message.substring(1);
				if (message.contains("\n")) {
					message = "You must place all touch buttons on the screen\nThe following buttons have not been placed:\n"
							+ message;
				} else {
					message = "You must place all touch buttons on the screen"
							+ "\nYou need to place the "
							+ message
							+ " button";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Touch Button Missing");
				builder.setMessage(message);
				builder.setPositiveButton("Ok", null);
				builder.show();
				// Consuming back keeps the screen open until the missing buttons are placed.
				return true;
			} else {
				// Saves before finishing so the validated layout is persisted.
				saveSettings();
				if (loginThread != null)
					loginThread.finish();
				finish();
			}
		}
		// Non-back keys, and back after finish(), also reach the superclass.
		return (super.onKeyDown(keyCode, event));
	}

}
