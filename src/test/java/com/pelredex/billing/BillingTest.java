package com.pelredex.billing;

import static com.pelredex.arrangeescape.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import app.game.LevelPackThread;
import app.game.LevelSelectThread;
import app.game.LevelSelectView;
import app.game.MenuSurfaceView;
import app.sync.HttpFetcher;
import com.pelredex.arrangeescape.MainMenuActivity;
import com.pelredex.arrangeescape.Phone;
import com.pelredex.arrangeescape.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main-pack purchase through the billing stand-in. The tests sit in the stand-in's package,
 * the only place that can mark the pack bought.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	static final String MAIN_PACK = "com.pelredex.arrangeescape.levels.mainpack";
	ActivityController<MainMenuActivity> controller;
	MainMenuActivity activity;

	@After
	public void tearDown() throws Exception {
		BillingHelper.bought.clear();
		close(controller);
	}

	/** Starts the app, logs in (or goes offline for a null user) and opens the level pack menu. */
	LevelPackThread openPacks(String user, String password) throws Exception {
		controller = startApp();
		activity = controller.get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog login = ShadowDialog.getLatestDialog();
		if (user == null) {
			login.findViewById(R.id.offline).performClick();
		} else {
			((EditText) login.findViewById(R.id.username)).setText(user);
			((EditText) login.findViewById(R.id.password)).setText(password);
			login.findViewById(R.id.submit).performClick();
		}
		waitFor(() -> content(activity) instanceof MenuSurfaceView);
		showMenu(activity);
		return Phone.openPacks(activity).thread;
	}

	/** Taps the gated fifth pack and Go To Market in the dialog that says it needs the purchase. */
	void goToMarket() throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tapPack(activity, 4);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the first pack's level select and taps its last level, which the main pack holds. */
	LevelSelectThread selectGatedLevel() throws Exception {
		tapPack(activity, 0);
		waitFor(() -> content(activity) instanceof LevelSelectView);
		showSurface(content(activity));
		LevelSelectThread levels = ((LevelSelectView) content(activity)).thread;
		tapLevelTile(activity, 4);
		waitFor(() -> levels.currentLevelIndex == 4);
		return levels;
	}

	int gatedLevel() {
		return activity.chapters.get(0).getLevel(4).number;
	}

	boolean gatedLevelOpen() throws Exception {
		return selectGatedLevel().isUnlocked(gatedLevel());
	}

	@Test
	public void anUnpaidPurchaseLeavesEverythingLocked() throws Exception {
		openPacks("Morgan", "morgan11");
		LevelSelectThread levels = selectGatedLevel();
		tapLevelButton(activity, 2); // Play on the locked level buys the main pack
		waitFor(() -> ShadowToast.shownToastCount() > 0); // the purchase has ended
		assertFalse(levels.isUnlocked(gatedLevel()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aPackBoughtBeforeUnlocksAtTheStart() throws Exception {
		BillingHelper.bought.add(MAIN_PACK);
		LevelPackThread packs = openPacks(null, null);
		assertTrue(packs.allUnlocked);
		assertTrue(gatedLevelOpen());
	}

	@Test
	public void aCompletedPurchaseUnlocksAndIsRecordedOnTheServer() throws Exception {
		String page = "http://www.games.example/profile/userSettings.php?user=Parker";
		int before = new HttpFetcher(RuntimeEnvironment.getApplication()).get(page, 4500, 3).split(MAIN_PACK, -1).length;
		openPacks("Parker", "parker12");
		LevelSelectThread levels = selectGatedLevel();
		assertFalse(levels.isUnlocked(gatedLevel()));
		BillingHelper.bought.add(MAIN_PACK); // the player pays this time
		tapLevelButton(activity, 2);
		waitFor(() -> levels.isUnlocked(gatedLevel()));
		waitFor(() -> new HttpFetcher(RuntimeEnvironment.getApplication()).get(page, 4500, 3).split(MAIN_PACK, -1).length > before);
	}

	@Test
	public void offlineThePurchaseAsksForALogin() throws Exception {
		LevelPackThread packs = openPacks(null, null);
		BillingHelper.bought.add(MAIN_PACK); // a purchase would go through
		goToMarket();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		assertTrue(((TextView) login.findViewById(R.id.message)).getText().toString().contains("log in"));
		assertFalse(packs.allUnlocked);
	}
}
