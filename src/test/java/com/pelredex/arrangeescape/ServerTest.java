package com.pelredex.arrangeescape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;
import app.sync.HttpFetcher;
import app.sync.LevelRecord;
import app.sync.ProgressStore;
import app.sync.SaveManager;
import java.io.File;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs that talk to the game's server, against the stand-in the test command starts
 * (stubs/server). Each test has its own users and level ids: the server's data lives as long as it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	static final String APP = "http://games.example/android/apps/ArrangeEscape/";
	final Context context = RuntimeEnvironment.getApplication();

	/** Runs the main looper until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Another phone: nothing stored yet. */
	void freshInstall() {
		for (File f : context.getFilesDir().listFiles())
			f.delete();
	}

	/** Puts a finished level with its best replay in the user's local progress. */
	void played(String user, int id, int completions, byte... replay) {
		ProgressStore store = new ProgressStore(context);
		store.load(user);
		LevelRecord level = store.getLevel(id);
		level.stars = replay.length;
		level.score = completions;
		level.data = replay;
		store.save();
	}

	LevelRecord local(String user, int id) {
		ProgressStore store = new ProgressStore(context);
		store.load(user);
		return store.getLevel(id);
	}

	/** The server's login reply: its id, then id|bestMoves|completions per finished level. */
	static String serverProgress(String user, String pass) {
		return new HttpFetcher(null).post(APP + "login.php", "user=" + user + "&pass=" + pass
				+ "&installid=0&syncId=0&version=1", 4500, 3);
	}

	/** Fills the login dialog shown after `previous` with a name and a password, and presses Submit. */
	static Dialog submit(LoginThread login, Dialog previous, String user, String pass) throws Exception {
		waitFor(() -> login.loginDialog != previous && login.loginDialog.isShowing());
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
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		return prefs.loginThread;
	}

	/** A whole Change user login with the right password. */
	static void logIn(String user, String pass) throws Exception {
		LoginThread login = changeUser();
		submit(login, null, user, pass);
		login.join(20000);
		assertFalse(login.isAlive());
	}

	@Test
	public void changeUserLogsInOnAFreshInstallAndUploadsThePhonesProgress() throws Exception {
		freshInstall();
		played("Emery", 9021, 2, (byte) 0, (byte) 0, (byte) 1);
		LoginThread login = changeUser();
		Dialog first = submit(login, null, "Emery", "wrong");
		waitFor(() -> login.loginDialog != first && login.loginDialog.isShowing());
		assertEquals("Wrong password for Emery",
				((TextView) login.loginDialog.findViewById(R.id.message)).getText().toString());

		submit(login, first, "Emery", "emery5");
		login.join(20000);
		assertFalse(login.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Successfully logged in",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Emery'emery5", SaveManager.loadCredentials(context));
		assertEquals("5:9021|3|2", serverProgress("Emery", "emery5"));
	}

	@Test
	public void progressMovesToAnotherInstallAndTheBetterBestWinsOnBothSides() throws Exception {
		freshInstall();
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
}
