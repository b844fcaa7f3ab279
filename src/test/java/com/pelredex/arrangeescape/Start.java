package com.pelredex.arrangeescape;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.game.MenuView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command (`mvn test -Dtest=Start`; its name keeps it out of the test run):
 * the launcher under Robolectric, which does only the phone's part - it creates the activity,
 * gives the loading screen a 1280x720 surface and runs the main looper until the loading screen
 * has handed over - then prints which screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ActivityController<MainMenuActivity> controller = Phone.startApp();
		MainMenuActivity activity = controller.get();
		while (!activity.loginDialog.isShowing() && Phone.content(activity) instanceof MenuView) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println(activity.loginDialog.isShowing() ? "Screen: the login dialog"
				: "Screen: the main menu, for " + activity.username);
		controller.pause().stop().destroy();
	}
}
