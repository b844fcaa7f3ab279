/*
 * Checks live editing: a stored user's menu offers it and opens GameActivity with path "liveEdit".
 * An editor connects over a local socket on SyncClient.PORT and sends text lines, each "level"
 * followed by the level's text and "cursor x y", which the running game thread applies to the
 * board and hover cursor. Teardown destroys each screen still alive, then joins the game threads,
 * whose ending frees the port for the next test.
 */
package com.pelredex.arrangeescape;

import static com.pelredex.arrangeescape.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.background.GradientBackground;
import app.game.GameThread;
import app.game.MenuRenderThread;
import app.game.MenuSurfaceView;
import app.sync.SaveManager;
import app.sync.SyncClient;
import game.core.Level;
import game.core.Piece;
import game.core.Point;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LiveEditTest {
	/**
	 * Every screen a test opens, so teardown can destroy those the test did not.
	 */
	final ArrayList<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	/**
	 * Game threads to join after the screens are destroyed.
	 */
	final ArrayList<GameThread> games = new ArrayList<GameThread>();

	/** Leaving a screen ends its threads; the game threads are waited for, as they free the port. */
	@After
	public void leaveScreens() throws Exception {
		// A test may have destroyed its screen already; destroying it twice is skipped.
		for (ActivityController<?> screen : screens)
			if (!screen.get().isDestroyed())
				screen.pause().stop().destroy();
		for (GameThread game : games)
			game.join(60000);
	}

	GameActivity openGame(Intent intent) throws Exception {
		// setup() runs the whole start sequence up to resume.
		ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class, intent).setup();
		screens.add(screen);
		final GameActivity game = screen.get();
		showSurface(game.gameView);
		games.add(game.gameView.renderer);
		// The thread is running only once the level has loaded.
		waitFor(60000, () -> game.gameView.renderer.running);
		return game;
	}

	@Test
	public void liveEditUserGetsLiveEditInMenuAndItOpensThePlaceholderLevel() throws Exception {
		// Stored credentials let the loading screen pass straight on to the menu.
		SaveManager.saveCredentials(RuntimeEnvironment.getApplication(), "Avery", "avery1");
		// the loading screen, then the stored player goes straight on to the menu
		final ActivityController<MainMenuActivity> screen = startApp();
		screens.add(screen);
		final MainMenuActivity menu = screen.get();
		waitFor(60000, () -> content(menu) instanceof MenuSurfaceView);
		showSurface(content(menu));
		waitFor(60000, () -> menu.menuView != null);

		// the lowest menu row is the fifth item, in place of Exit
		MenuRenderThread thread = menu.menuView.thread;
		// Button column: e.g. 1280 wide with a 200 px bitmap gives x = 1280 - 100 - 32 = 1148.
		int x = thread.screenWidth - thread.buttonBitmap.getWidth() / 2 - thread.screenWidth / 40;
		int y = thread.screenHeight;
		// Scans up from the bottom one pixel at a time until the view consumes a press; the first
		// hit is the lowest row.
		while (y > 0 && !menu.menuView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, x, y, 0)))
			y--;
		// Idling lets the started activity be recorded.
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("liveEdit", intent.getStringExtra("path"));
		assertEquals("Avery", intent.getStringExtra("username"));
		GameThread renderer = openGame(intent).gameView.renderer;
		assertTrue(renderer.liveEdit);
		// Bounds and piece count of the level the game opens for live edit; it starts locked.
		assertEquals("9 9 11 12 1", renderer.levelData.topLeft + " " + renderer.levelData.bottomRight + " "
				+ renderer.gameState.board.pieces.size());
		assertTrue(renderer.gameState.locked);
	}

	@Test
	public void editorLevelAndCursorShowOnScreenAndLeavingEndsTheLink() throws Exception {
		final GameActivity game = openGame(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra("path", "liveEdit"));
		final GameThread renderer = game.gameView.renderer;

		// A 7 by 5 level: a floor of seven type 21 pieces on row 4, start at (1, 3), one point at
		// (5, 3).
		Level level = new Level();
		level.bottomRight = new Point(6, 4);
		level.backgroundType = 1;
		level.backgroundIndex = 1;
		level.playerStart = new Point(1, 3);
		level.points.add(new Point(5, 3));
		for (int x = 0; x <= 6; x++)
			level.addPiece(new Piece(x, 4, 21));
		Socket editor = new Socket("localhost", SyncClient.PORT);
		editor.setSoTimeout(60000);
		OutputStream out = editor.getOutputStream();
		// The level's text form follows "level"; each command ends with a newline.
		out.write(("level " + level + "\ncursor 3 2\n").getBytes());
		out.flush();
		// Both the cursor row and the gradient background (type 1) show the level and cursor lines
		// were applied.
		waitFor(60000, () -> renderer.hoverY == 2 && renderer.background instanceof GradientBackground);

		assertEquals(level.toString(), renderer.levelData.toString());
		// The game plays the received level object itself.
		assertSame(renderer.levelData, renderer.gameState.levelSource);
		assertEquals(level.toString(), renderer.gameState.board.toString());
		assertEquals("player at the new start", 1, renderer.gameState.cursor.start.get());
		java.lang.reflect.Field edge = GameThread.class.getDeclaredField("topEdgeCache");
		edge.setAccessible(true);
		// The private edge cache is rebuilt with one entry per column: width 0 to 6 gives 7.
		assertEquals("edges redone", 7, ((int[]) edge.get(renderer)).length);
		assertEquals(3, renderer.hoverX);

		// a gradient (type 1) and a tiled (type 4) background whose image is missing: play goes on
		for (int[] background : new int[][] { { 1, 3 }, { 4, 2 } }) {
			level.backgroundType = background[0];
			level.backgroundIndex = background[1];
			Object before = renderer.background;
			out.write(("level " + level + "\n").getBytes());
			out.flush();
			// Waits for a new background object, or the thread dying, so the check below can fail
			// fast.
			waitFor(60000, () -> renderer.background != before || !renderer.isAlive());
			int frames = renderer.idleFrames;
			// More than three further idle frames show drawing goes on with the new background.
			waitFor(60000, () -> renderer.idleFrames > frames + 3 || !renderer.isAlive());
			assertTrue(renderer.isAlive());
		}

		// Destroying the screen ends the thread; a read returning -1 shows the game closed its end
		// of the socket.
		screens.get(0).pause().stop().destroy();
		renderer.join(60000);
		assertEquals("the link is closed", -1, editor.getInputStream().read());
		editor.close();
	}
}
