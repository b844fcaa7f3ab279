package com.pelredex.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.game.LevelPackThread;
import app.game.LevelSelectView;
import app.game.MainMenuView;
import app.game.MenuSurfaceView;
import app.game.MenuView2;
import app.sync.HttpFetcher;
import com.pelredex.arrangeescape.MainMenuActivity;
import com.pelredex.arrangeescape.R;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		if (content() instanceof MenuSurfaceView) {
			showSurface(content()); // its size thread ends once it has a size
		}
		controller.pause().stop().destroy();
	}

	void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	View content() {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	void showSurface(View view) {
		SurfaceHolder holder = ((SurfaceView) view).getHolder();
		for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
		}
	}

	/** A tap; the screen's thread reads touches under the holder's lock, so it sees the whole tap at once. */
	void tap(float x, float y) {
		synchronized (((SurfaceView) content()).getHolder()) {
			content().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			content().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	/** Starts the app, logs in (or goes offline for a null user) and opens the level pack menu. */
	LevelPackThread openPacks(String user, String password) throws Exception {
		controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
		activity = controller.get();
		showSurface(content());
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog login = ShadowDialog.getLatestDialog();
		if (user == null) {
			login.findViewById(R.id.offline).performClick();
		} else {
			((EditText) login.findViewById(R.id.username)).setText(user);
			((EditText) login.findViewById(R.id.password)).setText(password);
			login.findViewById(R.id.submit).performClick();
		}
		waitFor(() -> content() instanceof MenuSurfaceView);
		showSurface(content());
		waitFor(() -> content() instanceof MainMenuView);
		showSurface(content());
		MainMenuView menu = (MainMenuView) content();
		waitFor(() -> !menu.thread.fadingIn);
		int width = menu.thread.buttonBitmap.getWidth(), height = menu.thread.buttonBitmap.getHeight();
		tap(1280 - 1280 * .025f - width / 2f, (720 - 5 * (height + (int) (720 * .025f))) / 2 + height / 2f);
		waitFor(() -> content() instanceof MenuView2);
		showSurface(content());
		return ((MenuView2) content()).thread;
	}

	/** Taps a pack tile, laid out as LevelPackThread.setupLayout does for 1280x720. */
	void tapPack(LevelPackThread thread, int index) {
		int width = thread.tileBitmap.getWidth(), height = thread.tileBitmap.getHeight();
		int gap = (int) (1280 * 0.04f), left = (1280 - width * 2 - gap) / 2;
		tap((index % 2 == 0 ? left : left + width + gap) + width / 2,
				(int) (720 * 0.28f) + (height + (int) (720 * 0.09f)) * (index / 2) + height / 2);
	}

	/** Taps the gated fifth pack and Go To Market in the dialog that says it needs the purchase. */
	void goToMarket(LevelPackThread thread) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tapPack(thread, 4);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	boolean gatedLevelOpen() throws Exception {
		tapPack(((MenuView2) content()).thread, 0);
		waitFor(() -> content() instanceof LevelSelectView);
		return ((LevelSelectView) content()).thread.isUnlocked(activity.chapters.get(4).getLevel(1).number);
	}

	@Test
	public void anUnpaidPurchaseLeavesEverythingLockedAndSaysSo() throws Exception {
		LevelPackThread packs = openPacks("Morgan", "morgan11");
		goToMarket(packs);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase not completed"));
		assertFalse(packs.allUnlocked);
		assertFalse(gatedLevelOpen());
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
		LevelPackThread packs = openPacks("Parker", "parker12");
		assertFalse(packs.allUnlocked);
		BillingHelper.bought.add(MAIN_PACK); // the player pays this time
		goToMarket(packs);
		assertTrue(packs.allUnlocked);
		waitFor(() -> new HttpFetcher(RuntimeEnvironment.getApplication()).get(page, 4500, 3).split(MAIN_PACK, -1).length > before);
		assertTrue(gatedLevelOpen());
	}

	@Test
	public void offlineThePurchaseAsksForALogin() throws Exception {
		LevelPackThread packs = openPacks(null, null);
		BillingHelper.bought.add(MAIN_PACK); // a purchase would go through
		goToMarket(packs);
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		assertTrue(((TextView) login.findViewById(R.id.message)).getText().toString().contains("log in"));
		assertFalse(packs.allUnlocked);
	}
}
