/*
 * Runs the app's server jobs against a live HTTP server at a fixed address: logins from the start
 * dialog and from Settings > Change user, merging local and server progress, sending scores,
 * recording level starts and a purchase. Each test seeds the files dir through ProgressStore and
 * SaveManager, drives the activities with Robolectric and the Phone helpers, then checks both
 * local storage and the server's own view through a direct login request or the account page. The
 * network work runs on other threads, so tests join them or run the main looper with waitFor
 * before reading any result. withoutServer sends every connection of the JVM to a loopback socket
 * that hangs up, to reach the unreachable-server paths.
 */
package com.pelredex.arrangeescape;

import static com.pelredex.arrangeescape.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;
import app.game.LevelSelectView;
import app.game.MainMenuView;
import app.game.MenuSurfaceView;
import app.sync.HttpFetcher;
import app.sync.LevelRecord;
import app.sync.Preferences;
import app.sync.ProgressStore;
import app.sync.SaveManager;
import game.core.Level;
import game.core.Piece;
import game.core.Point;
import game.core.PuzzleGame;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs that talk to the game's server, against the stand-in the test command starts
 * (stubs/server). Each test has its own users and level ids: the server's data lives as long as it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	static final String APP = "http://games.example/android/apps/ArrangeEscape/";
	/**
	 * The application context the activities share, so files written here are the files the app
	 * reads.
	 */
	final Context context = RuntimeEnvironment.getApplication();
	ActivityController<MainMenuActivity> controller;
	MainMenuActivity menu;

	@After
	public void closeTheApp() {
		// Stays null in tests that never start the main activity, so only the ones that launched
		// it are closed.
		if (controller != null)
			close(controller);
	}

	/** Another phone: nothing stored yet. */
	void freshInstall() {
		// Removes the saved progress and credentials that earlier tests in the same JVM left in
		// the files dir.
		for (File f : context.getFilesDir().listFiles())
			f.delete();
	}

	/** Puts a finished level with its best replay in the user's local progress. */
	void played(String user, int id, int completions, byte... replay) {
		// Stars holds the replay's length, the best move count, and score the completions:
		// played(user, 9021, 2, 0, 0, 1) stores stars 3 and score 2, which the server later
		// reports as 9021|3|2.
		ProgressStore store = new ProgressStore(context);
		store.load(user);
		LevelRecord level = store.getLevel(id);
		level.stars = replay.length;
		level.score = completions;
		level.data = replay;
		store.save();
	}

	ProgressStore stored(String user) {
		// A new store read back from disk, so checks see what was saved rather than a store held
		// in memory.
		ProgressStore store = new ProgressStore(context);
		store.load(user);
		return store;
	}

	LevelRecord local(String user, int id) {
		return stored(user).getLevel(id);
	}

	/** The server's login reply: its id, then id|bestMoves|completions per finished level. */
	static String serverProgress(String user, String pass) {
		// Uri.encode keeps '&', '=', '+' and '%' in a password literal in the form body. In a
		// reply such as 5:9021|3|2, 5 is the user id, 3 the best moves and 2 the completions.
		return new HttpFetcher(null).post(APP + "login.php", "user=" + Uri.encode(user) + "&pass=" + Uri.encode(pass)
				+ "&installid=0&syncId=0&version=1", 4500, 3);
	}

	/** Starts the app and runs it to the start dialog. */
	void launch() throws Exception {
		controller = startApp();
		menu = controller.get();
		// Up to 60 s, since the dialog shows only once loading has finished.
		waitFor(60000, () -> menu.loginDialog.isShowing());
	}

	/** Logs in from the start dialog and waits until the dialog is back or the menu is there. */
	void startDialogLogin(String user, String pass) throws Exception {
		menu.usernameField.setText(user);
		menu.passwordField.setText(pass);
		// Fields are filled directly and Submit pressed; a failed login shows the dialog again, a
		// successful one leaves a menu surface in the content frame.
		menu.loginDialog.findViewById(R.id.submit).performClick();
		waitFor(60000, () -> menu.loginDialog.isShowing() || content(menu) instanceof MenuSurfaceView);
	}

	static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	/** Fills the login dialog shown after `previous` with a name and a password, and presses Submit. */
	static Dialog submit(LoginThread login, Dialog previous, String user, String pass) throws Exception {
		// LoginThread builds a new dialog for each prompt, so waiting for one other than
		// `previous` that is showing keeps the test off the dialog it already submitted; null
		// accepts the first.
		waitFor(60000, () -> login.loginDialog != previous && login.loginDialog.isShowing());
		Dialog dialog = login.loginDialog;
		((EditText) dialog.findViewById(R.id.username)).setText(user);
		((EditText) dialog.findViewById(R.id.password)).setText(pass);
		dialog.findViewById(R.id.submit).performClick();
		return dialog;
	}

	/** Settings > Change user, as a player does it. */
	static LoginThread changeUser() {
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Preference pref = prefs.findPreference("changeUser");
		// Calls the changeUser preference's click listener directly, which starts the LoginThread
		// the preferences activity keeps.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		return prefs.loginThread;
	}

	/** A whole Change user login with the right password. */
	static void logIn(String user, String pass) throws Exception {
		LoginThread login = changeUser();
		submit(login, null, user, pass);
		// A bounded join, then the isAlive check, so a login that hangs fails the test instead of
		// blocking it.
		login.join(20000);
		assertFalse(login.isAlive());
	}

	@Test
	public void changeUserLogsInOnAFreshInstallAndUploadsThePhonesProgress() throws Exception {
		freshInstall();
		played("Emery", 9021, 2, (byte) 0, (byte) 0, (byte) 1);
		LoginThread login = changeUser();
		// A wrong password makes the thread show a new dialog carrying the server's message.
		Dialog first = submit(login, null, "Emery", "wrong");
		waitFor(60000, () -> login.loginDialog != first && login.loginDialog.isShowing());
		assertEquals("Wrong password for Emery", message(login.loginDialog));

		submit(login, first, "Emery", "emery5");
		login.join(20000);
		assertFalse(login.isAlive());
		// The success dialog is shown through the main looper, so it is idled first; credentials
		// are stored as name and password joined by an apostrophe, and the uploaded level appears
		// in the server's progress.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Successfully logged in",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Emery'emery5", SaveManager.loadCredentials(context));
		assertEquals("5:9021|3|2", serverProgress("Emery", "emery5"));
	}

	@Test
	public void changeUserFromTheMainMenuMakesTheMenusGoOnWithTheNewPlayer() throws Exception {
		freshInstall();
		// Progress is seeded for one user, then the start dialog logs in another; Change user runs
		// while the menu activity is stopped, and on restart the menu takes the new name, drops
		// the old account and shows the new user's level 1 with 2 stars.
		played("Blake", 1, 1, (byte) 1, (byte) 1);
		launch();
		startDialogLogin("Casey", "casey3");
		showMenu(menu);
		tapMenuItem(menu, 2);
		controller.pause().stop();
		logIn("Blake", "blake2");
		controller.restart().resume();
		assertEquals("Blake", menu.username);
		assertNull(menu.account);

		showSurface(content(menu));
		openPacks(menu);
		tapPack(menu, 0);
		waitFor(() -> content(menu) instanceof LevelSelectView);
		assertEquals(2, ((LevelSelectView) content(menu)).thread.progress.getLevel(1).stars);
	}

	@Test
	public void progressMovesToAnotherInstallAndTheBetterBestWinsOnBothSides() throws Exception {
		freshInstall();
		// The first install uploads 9031 in 6 moves and 9032 in 5. The second has 9031 in 4 moves
		// with 3 completions and 9032 in 9. After the login both sides keep the shorter replay for
		// each level: 9031 stays local and goes to the server as 4|3, while 9032 takes the
		// server's 5-move replay and keeps 1 completion.
		byte[] first = { 1, 1, 1, 1, 2, 3 }, second = { 0, 0, 0, 0, 4 };
		played("Finley", 9031, 1, first);
		played("Finley", 9032, 1, second);
		logIn("Finley", "finley6");

		freshInstall();
		byte[] better = { 1, 1, 1, 2 }, worse = { 0, 1, 0, 1, 0, 0, 0, 0, 4 };
		played("Finley", 9031, 3, better);
		played("Finley", 9032, 1, worse);
		logIn("Finley", "finley6");

		assertArrayEquals(better, local("Finley", 9031).data);
		assertEquals(4, local("Finley", 9031).stars);
		assertEquals(3, local("Finley", 9031).score);
		assertArrayEquals(second, local("Finley", 9032).data);
		assertEquals(5, local("Finley", 9032).stars);
		assertEquals("6:9031|4|3|9032|5|1", serverProgress("Finley", "finley6"));
	}

	@Test
	public void startDialogShowsTheServersMessageThenLogsInSyncsAndOpensTheMenu() throws Exception {
		freshInstall();
		played("Harper", 9011, 1, (byte) 1, (byte) 1);
		launch();
		// A failed login leaves the server's message in the reopened start dialog; the right
		// password then gives user id 7, saves the credentials and uploads level 9011 as 2 moves
		// and 1 completion.
		startDialogLogin("Harper", "wrong");
		assertEquals("Wrong password for Harper", message(menu.loginDialog));

		startDialogLogin("Harper", "harper7");
		assertEquals(7, menu.account.getUserId());
		assertEquals("Harper'harper7", SaveManager.loadCredentials(context));
		assertEquals("7:9011|2|1", serverProgress("Harper", "harper7"));
	}

	/** Runs the body with the server out of reach: every connection of this JVM goes to a proxy that hangs up. */
	static void withoutServer(ThrowingRunnable body) throws Throwable {
		// Port 0 binds a free loopback port; the accept loop closes each connection at once and
		// ends when close makes accept throw.
		ServerSocket deadEnd = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true)
					deadEnd.accept().close();
			} catch (IOException e) {
			}
		}).start();
		ProxySelector direct = ProxySelector.getDefault();
		// Every URI goes to the dead-end socket as an HTTP proxy, and failed connections are
		// ignored.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return List.of(new Proxy(Proxy.Type.HTTP, deadEnd.getLocalSocketAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			body.run();
		} finally {
			ProxySelector.setDefault(direct);
			deadEnd.close();
		}
	}

	@Test
	public void changeUserWithoutTheServerSaysThereIsNoInternet() throws Throwable {
		// The login thread ends within 20 s, and its no-internet dialog is shown once the looper
		// has run.
		withoutServer(() -> changeUser().join(20000));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("You currently do not have internet access."));
	}

	@Test
	public void startDialogWithoutTheServerSaysSoAndOffersTheDialogAgain() throws Throwable {
		freshInstall();
		launch();
		withoutServer(() -> startDialogLogin("Kendall", "kendall9"));
		assertEquals("The server could not be reached. Please try again, or play offline.", message(menu.loginDialog));
		// No credentials are saved after the failure, and the same start dialog then logs in once
		// the proxy is gone.
		assertEquals("", SaveManager.loadCredentials(context));

		startDialogLogin("Kendall", "kendall9");
		assertEquals(9, menu.account.getUserId());
	}

	/** '#' wall, 'G' goal, '@' player facing right; finishing it sends the score for level `id`. */
	static Level corridor(int id) {
		// An 8x4 grid, so bottomRight is (7, 3); the player starts at (5, 2) and the single goal
		// is at (1, 2).
		String[] rows = { "########", "#......#", "#G...@.#", "########" };
		Level level = new Level();
		level.number = id;
		level.bottomRight = new Point(rows[0].length() - 1, rows.length - 1);
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++) {
				if (rows[y].charAt(x) == '#')
					level.addPiece(new Piece(x, y, 35));
				else if (rows[y].charAt(x) == 'G')
					level.points.add(new Point(x, y));
				else if (rows[y].charAt(x) == '@')
					level.playerStart = new Point(x, y);
			}
		return level;
	}

	/** Plays the corridor in a game screen, as its game thread does, and waits for the score's reply. */
	void finishLevel(String user, int id, int... moves) throws Exception {
		// The intent only lets the activity be created; its game thread then gets a PuzzleGame
		// built on the corridor for this id and user, using that thread's handler so the score
		// reply reaches the game.
		Intent intent = new Intent(context, GameActivity.class).putExtra("path", "levels/pack1.aep")
				.putExtra("level", 1).putExtra("username", user);
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).create();
		Preferences prefs = new Preferences(context);
		prefs.animSpeed = -1;
		app.game.GameThread thread = game.get().gameView.renderer;
		PuzzleGame g = thread.gameState = new PuzzleGame(game.get(), 0, 1, corridor(id), 1280, 720, prefs, null,
				false, false, user, thread.handler);
		for (int m : moves) {
			g.pendingAction = m;
			g.handleMove();
		}
		// A last handleMove with no action is needed before the phase check, which makes sure the
		// listed moves ended on the goal.
		g.pendingAction = -1;
		g.handleMove();
		assertEquals("at the goal", 1, g.phase);
		g.submitScore();
		assertEquals("Submitting Score", g.statusMessage);
		// submitScore shows a status while the request is out and clears it when the reply
		// arrives, so an empty status marks the end.
		waitFor(60000, () -> g.statusMessage.equals(""));
		game.destroy();
	}

	@Test
	public void finishedLevelSendsItsScoreAndTheStoreIsMarkedWhenTheServerDisagrees() throws Exception {
		freshInstall();
		// The first install sends the best with 1 completion and its store stays clean. A second
		// install takes 6 moves; the server keeps the first best and the completion count, and the
		// local store is marked dirty.
		SaveManager.saveCredentials(context, "Devon", "devon4");
		finishLevel("Devon", 9041, 0, 0, 0, 0);
		int best = local("Devon", 9041).stars;
		assertEquals("4:9041|" + best + "|1", serverProgress("Devon", "devon4"));
		assertFalse(stored("Devon").dirty);

		// another phone, a longer way: the server keeps the better best and says it has another one
		freshInstall();
		SaveManager.saveCredentials(context, "Devon", "devon4");
		finishLevel("Devon", 9041, 1, 0, 0, 0, 0, 0);
		assertEquals("4:9041|" + best + "|1", serverProgress("Devon", "devon4"));
		assertTrue(stored("Devon").dirty);
	}

	/** Whether the user's account page (Settings > Account settings) comes to say this within 5 s. */
	static boolean onAccountPage(String user, String wanted) throws Exception {
		String page = "";
		// Polls up to 100 times, 50 ms apart, about 5 s, since the record can show up on the page
		// after the request.
		for (int i = 0; i < 100 && !page.contains(wanted); i++, Thread.sleep(50))
			page = new HttpFetcher(null).get("http://www.games.example/profile/userSettings.php?user=" + user, 4500, 3);
		return page.contains(wanted);
	}

	/** Goes from the menu to the first pack's level select and plays level 1; returns the level's id. */
	int playFirstLevel() throws Exception {
		showSurface(content(menu));
		waitFor(60000, () -> content(menu) instanceof MainMenuView);
		// Opens the pack menu at 1280x720 and picks pack 0 by calling the activity directly,
		// without taps or surfaces.
		menu.openPackMenu(1280, 720);
		menu.handleMenuSelection(0, 0, 0);
		// what the level select's thread sends when Play is tapped on level 1
		((Handler) ReflectionHelpers.getField(menu.levelSelectView.thread, "handler")).sendEmptyMessage(101);
		waitFor(60000, () -> menu.levelSelectView.actionPending);
		// The level's global number, which the account page lists as started.
		return menu.chapters.get(0).getLevel(1).number;
	}

	@Test
	public void aPasswordWithFormCharactersLogsInStartsALevelAndSendsItsScore() throws Exception {
		// Each of '&', '=', '+' and '%' would break a form body unless encoded; the password has
		// to survive the start dialog, the score, Change user and the stored credentials
		// unchanged.
		String pass = "sa&ge=29+%";
		freshInstall();
		launch();
		startDialogLogin("Sage", pass);
		assertEquals(29, menu.account.getUserId());
		assertTrue(onAccountPage("Sage", "levels started [" + playFirstLevel() + "]"));

		finishLevel("Sage", 9051, 0, 0, 0, 0);
		assertEquals("29:9051|" + local("Sage", 9051).stars + "|1", serverProgress("Sage", pass));
		logIn("Sage", pass);
		assertEquals("Sage'" + pass, SaveManager.loadCredentials(context));
	}

	@Test
	public void levelStartsAndThePurchaseAreRecordedOnTheServer() throws Exception {
		freshInstall();
		launch();
		startDialogLogin("Jordan", "jordan8");
		assertTrue(onAccountPage("Jordan", "levels started [" + playFirstLevel() + "]"));

		String sku = "com.pelredex.arrangeescape.levels.mainpack";
		// as MainMenuInventoryListener hands on a completed purchase, whose payload is the user's id
		new PurchaseTask(menu, (byte) 0).execute(
				new String[] { "Jordan", "jordan8", sku, Integer.toString(menu.account.getUserId()), "" });
		assertTrue(onAccountPage("Jordan", "bought [" + sku + "]"));
	}
}
