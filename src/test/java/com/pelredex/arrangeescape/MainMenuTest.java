/*
 * Drives the main menu activity under Robolectric through each of its screens: loading, the login
 * dialog, the main menu, the pack menu and a pack's level select, then back out again. The Phone
 * helpers give each new screen a 1280x720 surface and tap at positions computed from that size,
 * and waitFor runs the main looper until the render threads or the activity have moved on.
 * Progress is seeded by saving a ProgressStore for the offline player, and the menus read it when
 * they next load their screens. Each test sets controller and activity, and tearDown closes
 * whatever a test has not already destroyed.
 */
package com.pelredex.arrangeescape;

import static com.pelredex.arrangeescape.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import app.game.LevelSelectView;
import app.game.MainMenuView;
import app.game.MenuRenderThread;
import app.game.MenuSurfaceView;
import app.game.MenuView;
import app.game.MenuView2;
import app.sync.ProgressStore;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher and the chain of menu screens, driven as the phone drives them. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	/**
	 * Set by launch or directly by a test; tearDown reads activity, so every test has to assign it
	 * before it ends.
	 */
	ActivityController<MainMenuActivity> controller;
	MainMenuActivity activity;

	@After
	public void tearDown() throws Exception {
		// The back-out test pauses, stops and destroys the activity itself, so closing is skipped
		// once the activity is destroyed.
		if (!activity.isDestroyed()) {
			close(controller);
		}
	}

	/**
	 * The screen being shown: the content frame's first child, which changes each time the player
	 * moves to another menu.
	 */
	View content() {
		return Phone.content(activity);
	}

	/** Starts the app and runs it past the loading screen. */
	void launch() throws Exception {
		controller = startApp();
		activity = controller.get();
		// Ends on whichever comes first: the login dialog showing, or a MenuSurfaceView already in
		// the content frame.
		waitFor(() -> activity.loginDialog.isShowing() || content() instanceof MenuSurfaceView);
	}

	/** Starts the app, goes offline and waits for the main menu's surface. */
	MainMenuView launchOffline() throws Exception {
		launch();
		// The returned MainMenuView already has its surface, so its thread is drawing and taking
		// touches when the test taps it.
		activity.loginDialog.findViewById(R.id.offline).performClick();
		return showMenu(activity);
	}

	/** Taps a pack and waits for its level select. */
	LevelSelectView openPack(int index) throws Exception {
		tapPack(activity, index);
		waitFor(() -> content() instanceof LevelSelectView);
		// The level select needs its own surface before its thread lays out tiles and the button
		// bar, which tapLevelTile and tapLevelButton measure.
		showSurface(content());
		return (LevelSelectView) content();
	}

	/** Taps a locked pack and returns the dialog that says why. */
	String lockedPackMessage(int index) throws Exception {
		// Remembering the dialog shown before the tap makes the wait end only on a new dialog, not
		// on one left over from an earlier call.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tapPack(activity, index);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// Cancelled and the looper idled, so the dismissal has run before the caller goes on; the
		// dialog remains the latest one, and a caller can still read its buttons.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** Marks `count` levels of a pack completed by the offline player. */
	void complete(int pack, int count) {
		// Loaded under the offline player's name before writing, so existing records survive the
		// save. Pack-relative levels (from 1) map to their global numbers through chapters;
		// complete(0, 3) writes levels 1, 2 and 3 of the first pack with 5 stars and score 1.
		ProgressStore store = new ProgressStore(activity);
		store.load("");
		for (int i = 1; i <= count; i++) {
			store.getLevel(activity.chapters.get(pack).getLevel(i).number).stars = 5;
			store.getLevel(activity.chapters.get(pack).getLevel(i).number).score = 1;
		}
		store.save();
	}

	Intent nextGame() {
		// Takes the next started intent off the queue and fails unless it targets GameActivity; a
		// second call sees the one after it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void launchCachesTheImagesLoadsThePacksThenAsksForALogin() throws Exception {
		// Built without startApp so the loading view can be checked before it has a surface; the
		// width 1280 it reports comes from showSurface's fixed size.
		controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
		activity = controller.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(content() instanceof MenuView);
		showSurface(content());
		waitFor(() -> activity.loginDialog.isShowing());
		assertTrue(content() instanceof MenuView);
		assertEquals(1280, activity.surfaceWidth);
		assertTrue(new File(activity.getFilesDir(), "m03/menus/btn02.png").exists());
		assertEquals(5, activity.chapters.size());
		assertEquals("levels/pack1.aep", activity.chapters.get(0).description);
	}

	@Test
	public void loginDialogCreatesAnAccountInTheBrowserOrGoesOffline() throws Exception {
		launch();
		// Create hides the login dialog behind the create-account dialog; tapping that dialog's
		// content starts a browser view, and cancelling it brings the login dialog back once the
		// looper has run.
		activity.loginDialog.findViewById(R.id.create).performClick();
		assertTrue(activity.createAccountDialog.isShowing());
		assertFalse(activity.loginDialog.isShowing());
		Phone.content(activity.createAccountDialog).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("www.games.example", browser.getData().getHost());
		activity.createAccountDialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.loginDialog.isShowing());
		activity.loginDialog.findViewById(R.id.offline).performClick();
		assertTrue(activity.playOffline);
		showMenu(activity);
		assertEquals("", activity.username);
	}

	@Test
	public void mainMenuOpensPacksHelpSettingsAboutAndExits() throws Exception {
		MainMenuView menu = launchOffline();
		openPacks(activity);
		back(activity);
		menu = showMenu(activity);

		// Menu items count from 0 at the top: 0 packs, 1 help, 2 settings, 3 about, 4 exit. In the
		// help list, item 0 only shows a dialog titled with its category, while item 3 starts help
		// level 3 in GameActivity as a replay.
		tapMenuItem(activity, 1);
		ListView help = (ListView) content();
		assertEquals(Theme.categoryNames.length, help.getCount());
		help.performItemClick(null, 0, 0);
		assertEquals(Theme.categoryNames[0], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(activity).getNextStartedActivity());
		help.performItemClick(null, 3, 3);
		Intent video = nextGame();
		assertEquals("levels/helplevels", video.getStringExtra("path"));
		assertEquals(3, video.getIntExtra("level", -1));
		assertTrue(video.getBooleanExtra("isHelp", false) && video.getBooleanExtra("isReplay", false));
		back(activity);
		// Back from help gives the same MainMenuView instance, so it needs a new surface before it
		// draws again.
		assertSame(menu, content());
		showSurface(menu);

		tapMenuItem(activity, 2);
		assertEquals(PreferencesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		showSurface(menu); // the surface comes back with the menu

		tapMenuItem(activity, 3);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the about dialog's button no item stays selected.
		assertEquals(-1, menu.thread.selectedIndex);

		// Exit on a new surface, while it still fades out of black: the menu fades back to black
		MenuRenderThread thread = menu.thread;
		showSurface(menu);
		// Waiting for alpha below 255 makes sure the fade out of black has begun; the exit tap
		// must turn it back, polled for up to 200 x 10 ms, and only then does the idled looper
		// deliver the finish.
		waitFor(() -> thread.alpha < 255);
		touchMenuItem(menu, 4);
		for (int i = 0; i < 200 && thread.alpha != 255; i++)
			Thread.sleep(10);
		assertEquals(255, thread.alpha);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void packMenuOpensAPackOrSaysWhyItIsLocked() throws Exception {
		launchOffline();
		openPacks(activity);
		String first = activity.chapters.get(0).name;
		// Pack 1 stays locked until 3 levels of pack 0 are done, and pack 4 until the purchase,
		// whose dialog offers the market; pack 0 opens on level 1.
		assertTrue(lockedPackMessage(1).contains("complete 3 levels on the " + first + " pack"));
		assertTrue(lockedPackMessage(4).contains("purchase all the levels"));
		assertEquals("Go To Market",
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
		LevelSelectView levels = openPack(0);
		assertEquals(0, activity.chapterIndex);
		assertEquals(1, levels.thread.currentLevelIndex);
	}

	@Test
	public void packsOpenAfterThreeLevelsOfThePackBeforeAndTheGatedOnesAfterThePurchase() throws Exception {
		launchOffline();
		// Two levels of pack 0 keep pack 1 locked even with three levels done in packs 1 to 3, and
		// pack 4 stays locked without the purchase. The third level of pack 0 is written with the
		// main menu shown, so the next pack menu sees it; unlockMainPack then opens pack 4.
		complete(0, 2);
		for (int pack = 1; pack < 4; pack++) {
			complete(pack, 3);
		}
		openPacks(activity);
		assertTrue(lockedPackMessage(1).contains("complete 3 levels"));
		assertTrue(lockedPackMessage(4).contains("purchase"));
		back(activity);
		showMenu(activity);
		complete(0, 3);
		openPacks(activity);
		openPack(1);
		back(activity);
		// Back from the level select shows the pack menu again, which needs a surface before
		// tapPack can read its tile bitmap.
		showSurface(content());
		activity.unlockMainPack();
		openPack(4);
	}

	@Test
	public void levelSelectPlaysReplaysAndMovesOnAfterACompletion() throws Exception {
		launchOffline();
		complete(0, 3);
		openPacks(activity);
		LevelSelectView levels = openPack(0);
		assertEquals(4, activity.chapters.get(0).getLevelCount());

		// Button 1 is Replay; actionPending marks the started game. A window focus change stands
		// for the return from the game, and the selection stays on level 1.
		tapLevelButton(activity, 1);
		waitFor(() -> levels.actionPending);
		Intent replay = nextGame();
		assertTrue(replay.getBooleanExtra("isReplay", false));
		assertEquals(1, replay.getIntExtra("level", -1));
		activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		assertEquals(1, levels.thread.currentLevelIndex);

		// The wait lets the level select's thread take the tile tap before Play is tapped, so Play
		// starts level 3 of pack 1.
		tapLevelTile(activity, 3);
		waitFor(() -> levels.thread.currentLevelIndex == 3);
		tapLevelButton(activity, 2);
		waitFor(() -> levels.actionPending);
		Intent play = nextGame();
		assertEquals("levels/pack1.aep", play.getStringExtra("path"));
		assertEquals(3, play.getIntExtra("level", -1));
		assertFalse(play.getBooleanExtra("isReplay", true));
		assertFalse(play.getBooleanExtra("isHelp", true));
		assertEquals("", play.getStringExtra("username"));
		// the game counts a second completion of level 3: back in the list, the last level is next
		ProgressStore store = new ProgressStore(activity);
		store.load("");
		store.getLevel(activity.chapters.get(0).getLevel(3).number).score = 2;
		store.save();
		activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		// With levels 1 to 3 completed, the selection moves to 4, the pack's last level.
		assertEquals(4, levels.thread.currentLevelIndex);
	}

	@Test
	public void backStepsOutScreenByScreenAndEveryThreadEnds() throws Exception {
		MainMenuView menu = launchOffline();
		MenuView2 packs = openPacks(activity);
		LevelSelectView levels = openPack(0);
		// Opening the level select ends both earlier render threads; each is joined for at most 5
		// s before the check.
		packs.thread.join(5000);
		assertFalse(packs.thread.isAlive());
		menu.thread.join(5000);
		assertFalse(menu.thread.isAlive());

		back(activity);
		assertTrue(content() instanceof MenuView2);
		levels.thread.join(5000);
		assertFalse(levels.thread.isAlive());
		// Back builds a new pack menu view, since the old one's thread has ended.
		packs = (MenuView2) content();
		showSurface(packs);
		back(activity);
		menu = showMenu(activity);
		packs.thread.join(5000);
		assertFalse(packs.thread.isAlive());
		back(activity);
		// Back on the main menu finishes the activity, but only destroying it ends the menu thread
		// and the activity's request thread.
		assertTrue(activity.isFinishing());

		controller.pause().stop().destroy();
		menu.thread.join(5000);
		activity.request.join(5000);
		assertFalse(menu.thread.isAlive() || activity.request.isAlive());
	}
}
