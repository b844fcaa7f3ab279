/*
 * Drives the settings activity under Robolectric the way a player would: preference clicks go
 * through each preference's own click listener, key presses go through Phone, and the main looper
 * is idled after each so that posted work has run. Saved values are read back by loading a new
 * Preferences, so the tests check what the back press persisted rather than what the screen holds.
 * Touch-button placement is tested by taking the intent the settings screen started for a result,
 * building that preview activity, tapping its surface and handing its result back. Every preview
 * opened is kept so that teardown can stop it and check that its board thread ended.
 */
package com.pelredex.arrangeescape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.Window;
import app.sync.Preferences;
import app.sync.SaveManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen and the touch-button preview, as the menus open them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private PreferencesActivity prefs;
	/**
	 * Each preview controller built by openStartedPreview, in the order they were opened; teardown
	 * walks the list.
	 */
	private final List<ActivityController<PreViewActivity>> previews = new ArrayList<>();

	@Before
	public void openSettings() {
		prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	@After
	public void stopPreviews() throws InterruptedException {
		for (ActivityController<PreViewActivity> c : previews) {
			// The thread is read before the lifecycle calls, so the join waits on the thread that
			// was drawing this preview.
			Thread board = c.get().previewView.thread;
			c.pause().stop().destroy();
			// The join is bounded at two seconds, so a thread that never stops fails the assert
			// instead of hanging the run.
			board.join(2000);
			assertFalse(board.isAlive());
		}
	}

	private void click(String key) {
		Preference pref = prefs.findPreference(key);
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		// Idling runs whatever the listener posted, such as a dialog or an activity start, before
		// the test looks.
		ShadowLooper.idleMainLooper();
	}

	private static void press(Window.Callback target, int keyCode) {
		Phone.press(target, keyCode);
		ShadowLooper.idleMainLooper();
	}

	private Preferences stored() {
		// Edits still held only in prefs.settings are not seen here; only values written by a back
		// press are.
		Preferences saved = new Preferences(prefs);
		saved.load();
		return saved;
	}

	/** Opens the preview the settings screen just started, laid out at 1280x720 (8 slots: 160 px). */
	private PreViewActivity openStartedPreview() {
		// getNextStartedActivityForResult removes the intent it returns, so each call consumes one
		// started preview.
		Intent intent = shadowOf(prefs).getNextStartedActivityForResult().intent;
		assertEquals(PreViewActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<PreViewActivity> c = Robolectric.buildActivity(PreViewActivity.class, intent).setup();
		previews.add(c);
		Phone.showSurface(c.get().previewView);
		return c.get();
	}

	/** Taps the preview; true when the board thread then finished it. */
	private static boolean tap(PreViewActivity preview, float x, float y) throws InterruptedException {
		Phone.tap(preview.previewView, x, y);
		// The board thread finishes the activity off the main thread, so this polls up to 100
		// times at 10 ms, about one second, idling the looper each time.
		for (int i = 0; i < 100 && !preview.isFinishing(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return preview.isFinishing();
	}

	private void returnFrom(PreViewActivity preview, Intent request) {
		// The original request intent is passed with the preview's result code and data, as
		// onActivityResult would receive them.
		shadowOf(prefs).receiveResult(request, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
	}

	@Test
	public void backSavesTheSettingsUnderTheFieldsTheGameReads() {
		prefs.gameSizePref.setValue("21");
		prefs.replayGameSizePref.setValue("53");
		// -1 must round-trip both as the stored int and as the list preference's string.
		prefs.replayAnimSpeedPref.setValue("-1");
		prefs.showMovesPref.setChecked(false);
		prefs.useUpKeyPref.setChecked(true);
		press(prefs, KeyEvent.KEYCODE_BACK);
		assertTrue(prefs.isFinishing());

		Preferences saved = stored();
		assertEquals(21, saved.tileSize);
		assertEquals(53, saved.replayTileSize);
		assertEquals(-1, saved.replayAnimSpeed);
		assertFalse(saved.showMoveCounter);
		assertTrue(saved.autoClimb);
		// A new activity shows that the list preferences are rebuilt from the saved values.
		PreferencesActivity reopened = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals("53", reopened.replayGameSizePref.getValue());
		assertEquals("-1", reopened.replayAnimSpeedPref.getValue());
	}

	@Test
	public void aSetKeyEntryBindsThePressedKeyWhileCancelAndBackKeepTheBinding() {
		click("setLeftKey");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Press desired key for Left", shadowOf(dialog).getTitle().toString());
		press(dialog, KeyEvent.KEYCODE_A);
		assertFalse(dialog.isShowing());
		assertEquals(KeyEvent.KEYCODE_A, prefs.settings.keyCodes[0]);
		assertEquals("Set to Key: A", prefs.findPreference("setLeftKey").getSummary());

		click("setRightKey");
		// Leaving through the button without pressing a key keeps Right at its default, as checked
		// below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		click("setUpKey");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		press(dialog, KeyEvent.KEYCODE_BACK);
		assertFalse(dialog.isShowing());
		// Back clears the pending key choice to -1 as well as closing the dialog.
		assertEquals(-1, prefs.selectedKeyIndex);
		assertEquals(KeyEvent.KEYCODE_DPAD_RIGHT, prefs.settings.keyCodes[1]);
		assertEquals(KeyEvent.KEYCODE_DPAD_UP, prefs.settings.keyCodes[2]);

		// The reset only reaches storage after back, so stored() then shows Left at DPAD_LEFT
		// again.
		click("kblDefaults");
		assertEquals("Set to Key: Left", prefs.findPreference("setLeftKey").getSummary());
		press(prefs, KeyEvent.KEYCODE_BACK);
		assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, stored().keyCodes[0]);
	}

	@Test
	public void keySummariesNameLettersDigitsNamedAndUnknownKeys() {
		Preference pref = prefs.findPreference("setUndoKey");
		int[] codes = { KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_9,
				KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_FORWARD_DEL, 200 };
		String[] names = { "A", "Z", "0", "9", "Space", "Delete", "Unknown (200)" };
		for (int i = 0; i < codes.length; i++) {
			PreferencesActivity.showKeySummary(pref, codes[i]);
			assertEquals("Set to Key: " + names[i], pref.getSummary());
		}
	}

	@Test
	public void placeOpensThePreviewAndTheTappedSlotIsStored() throws Exception {
		click("placeTouchLeft");
		PreViewActivity preview = openStartedPreview();
		Intent request = preview.getIntent();
		// Opening through Place Left selects button 0 on the board.
		assertEquals(0, preview.previewView.thread.selectedButton);
		// the app goes to the background and back: the surface is destroyed and made again
		Thread board = preview.previewView.thread;
		SurfaceHolder holder = preview.previewView.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview.previewView).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceDestroyed(holder);
		// surfaceDestroyed ends the board thread; showSurface then starts a new one, so the tap
		// below runs on the restarted board.
		board.join(2000);
		Phone.showSurface(preview.previewView);
		// row 1 from the bottom, column 1: slot 9, past the 8 default slots
		assertTrue(tap(preview, 200, 720 - 200));
		returnFrom(preview, request);
		press(prefs, KeyEvent.KEYCODE_BACK);

		int[] slots = stored().slotValues;
		// The slot array grows to 10 so that slot 9 exists; slot 8 gets 255, the value removal
		// also leaves in an emptied slot.
		assertEquals(10, slots.length);
		assertEquals(255, slots[8]);
		assertEquals(0, slots[9]);
	}

	@Test
	public void removeTakesOnlyAPlacedButtonAndTheViewOnlyPreviewTakesNone() throws Exception {
		click("removeTouchButton");
		PreViewActivity preview = openStartedPreview();
		Intent request = preview.getIntent();
		// x=330 is column 2 of the bottom row and finishes nothing, while column 0 does, and
		// removal leaves 255 in slot 0.
		assertFalse(tap(preview, 2 * 160 + 10, 710));
		assertTrue(tap(preview, 10, 710));
		returnFrom(preview, request);
		assertEquals(255, prefs.settings.slotValues[0]);

		click("tboPreview");
		// Column 1 of the bottom row; the view-only preview does not finish on the tap.
		assertFalse(tap(openStartedPreview(), 10 + 160, 710));
	}

	@Test
	public void backWithARequiredButtonUnplacedShowsTouchButtonMissing() {
		click("clearTouchButtons");
		press(prefs, KeyEvent.KEYCODE_BACK);
		// Back stays on the screen and lists every unplaced required button instead of finishing.
		assertFalse(prefs.isFinishing());
		AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Touch Button Missing", shadowOf(missing).getTitle().toString());
		assertTrue(shadowOf(missing).getMessage().toString()
				.endsWith("not been placed:\nLeft\nRight\nUp\nPick Up\nTeleport\nPortable"));

		// Up is not required while auto-climb is on
		prefs.settings.slotValues = new int[] { 1, 3, 4, 5 };
		// Slots hold buttons 1, 3, 4 and 5; Up is excused by auto-climb, so only Left is reported.
		prefs.useUpKeyPref.setChecked(true);
		press(prefs, KeyEvent.KEYCODE_BACK);
		assertFalse(prefs.isFinishing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.endsWith("You need to place the Left button"));

		// The default placement satisfies the check, so back now finishes.
		click("tboDefaults");
		press(prefs, KeyEvent.KEYCODE_BACK);
		assertTrue(prefs.isFinishing());
	}

	@Test
	public void accountSettingsOpensTheAccountPage() {
		// The saved user name becomes the user parameter of the account page the click opens.
		SaveManager.saveCredentials(prefs, "Robin", "robin1");
		click("accountSettings");
		Intent page = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.games.example/profile/userSettings.php?user=Robin", page.getDataString());
	}
}
