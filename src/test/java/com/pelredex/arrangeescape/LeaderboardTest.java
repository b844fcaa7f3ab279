package com.pelredex.arrangeescape;

import static com.pelredex.arrangeescape.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import app.game.GameSurfaceView;
import app.game.LevelSelectThread;
import app.game.LevelSelectView;
import app.game.MainMenuView;
import app.game.MenuSurfaceView;
import app.sync.HttpFetcher;
import app.sync.SaveManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The leaderboard of a level, opened by the level select's Leaderboards button (103) against the
 * stand-in server the test command starts. Users Quinn, Riley and Rank01..Rank12; level ids 9401-9403
 * (level 1 of the first pack is given the id). The screen is 1280x720: rows 57 px from y 129.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
	static final int ROW = 57, LIST_TOP = 129, BASELINE = 43;
	ActivityController<MainMenuActivity> controller;
	MainMenuActivity activity;
	LevelSelectView levels;
	Dialog dialog;
	GameSurfaceView board;
	final FrameHolder frames = new FrameHolder();

	/** A text drawn in a frame. */
	static class Text {
		final String text;
		final float y;
		final int color;

		Text(String text, float y, int color) {
			this.text = text;
			this.y = y;
			this.color = color;
		}
	}

	/** The surface's holder as a phone gives it: frames are drawn on a bitmap; each posted frame's texts are kept. */
	static class FrameHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		final Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		volatile List<Text> frame = new ArrayList<>();
		List<Text> drawing;

		@Override
		public Canvas lockCanvas(Rect dirty) {
			List<Text> texts = drawing = new ArrayList<>();
			return new Canvas(bitmap) {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					texts.add(new Text(text, y, paint.getColor()));
					super.drawText(text, x, y, paint);
				}
			};
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frame = drawing;
		}
	}

	@After
	public void tearDown() throws Exception {
		if (board != null) {
			board.game.stopped = board.game.records.stopped = true;
			board.game.interrupt();
			board.game.records.interrupt();
		}
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Records a finished level on the server: moves is the user's best. */
	static void score(String user, String pass, int levelId, int moves) {
		new HttpFetcher(null).post("http://games.example/android/apps/ArrangeEscape/records.php", "user=" + user
				+ "&pass=" + pass + "&action=post&syncId=0&levelId=" + levelId + "&moves=" + moves
				+ "&replay=3l&completedCount=1&version=1", 4500, 3);
	}

	/** Waits for a posted frame that satisfies the condition. */
	List<Text> frame(Predicate<List<Text>> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		List<Text> frame;
		while (!condition.test(frame = frames.frame)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		return frame;
	}

	static List<Text> all(List<Text> frame, String text) {
		List<Text> found = new ArrayList<>();
		for (Text t : frame)
			if (t.text.equals(text))
				found.add(t);
		return found;
	}

	static boolean has(List<Text> frame, String text) {
		return !all(frame, text).isEmpty();
	}

	/** Where the first row's text lies, from any ranked row drawn ("N  name"); MAX_VALUE when none is. */
	static float listY(List<Text> frame) {
		for (Text t : frame)
			if (t.text.matches("\\d+  .*"))
				return t.y - (Integer.parseInt(t.text.substring(0, t.text.indexOf(' '))) - 1) * ROW;
		return Float.MAX_VALUE;
	}

	/** Waits until the list has stopped moving and returns where its first row lies. */
	float stillListY() throws Exception {
		float y = listY(frames.frame);
		while (true) {
			Thread.sleep(150);
			float now = listY(frames.frame);
			if (now == y)
				return y;
			y = now;
		}
	}

	void touch(int action, float x, float y) {
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void tap(float x, float y) throws Exception {
		hold(x, y, f -> true);
	}

	/**
	 * Presses until a frame satisfies the condition and lets go; the next press comes a few frames later.
	 * A move to the spot first keeps a frame between the press flag and its point from taking the last point.
	 */
	void hold(float x, float y, Predicate<List<Text>> condition) throws Exception {
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_DOWN, x, y);
		Thread.sleep(60);
		frame(condition);
		touch(MotionEvent.ACTION_UP, x, y);
		Thread.sleep(100);
	}

	/** Quinn (stored login) opens the first pack's level select, whose level 1 is given the id. */
	void levelSelect(int levelId) throws Exception {
		SaveManager.saveCredentials(RuntimeEnvironment.getApplication(), "Quinn", "quinn13");
		controller = startApp();
		activity = controller.get();
		waitFor(20000, () -> content(activity) instanceof MenuSurfaceView);
		showSurface(content(activity));
		waitFor(20000, () -> content(activity) instanceof MainMenuView);
		activity.chapters.get(0).getLevel(1).number = levelId;
		activity.unlockMainPack(); // the made-up level id is not among the free levels
		activity.openPackMenu(1280, 720);
		activity.handleMenuSelection(1, 0, 1);
		levels = (LevelSelectView) content(activity);
		showSurface(levels);
	}

	/** Taps Leaderboards; the leaderboard's surface then comes up. */
	void leaderboard() throws Exception {
		LevelSelectThread thread = levels.thread;
		int width = thread.buttonBar.getWidth(), left = 1280 - width;
		float x = (left + (int) (0.478f * width) + left) / 2, y = 720 - thread.buttonBar.getHeight() / 2;
		// A first getX() is slow here; TouchTracker.handleEvent flags the press before it reads the
		// point, so a frame in between would take the press at (0, 0).
		MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0).getX();
		levels.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		levels.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		waitFor(20000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(levels.actionPending);
		dialog = ShadowDialog.getLatestDialog();
		board = (GameSurfaceView) content(dialog);
		ReflectionHelpers.setField(board.game, "surfaceHolder", frames);
		showSurface(board);
	}

	/** Back: the leaderboard closes, its threads end, and the level select's buttons work again. */
	void back() throws Exception {
		Phone.back(dialog);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		board.game.join(5000);
		board.game.records.join(5000);
		assertFalse(board.game.isAlive() || board.game.records.isAlive());
		assertSame(levels, content(activity));
		activity.getWindow().getDecorView().dispatchWindowFocusChanged(true); // the level select's window has focus again
		assertFalse(levels.actionPending);
	}

	@Test
	public void leaderboardShowsTheLevelTheCountAndTheRankedRowsWithTheUsersRowMarked() throws Exception {
		levelSelect(9402);
		score("Riley", "riley14", 9402, 12);
		score("Quinn", "quinn13", 9402, 15);
		leaderboard();
		List<Text> frame = frame(f -> has(f, "2  Quinn"));
		assertTrue(has(frame, activity.chapters.get(0).name + "  >  Level 1"));
		assertEquals(2, board.game.entryCount);
		assertEquals(LIST_TOP + BASELINE, all(frame, "1  Riley").get(0).y, 0);
		assertEquals(LIST_TOP + BASELINE + ROW, all(frame, "2  Quinn").get(0).y, 0);
		assertTrue(has(frame, "12") && has(frame, "15"));
		// the user's row is drawn over again in blue, the others only in white
		assertEquals(1, all(frame, "1  Riley").size());
		List<Text> quinn = all(frame, "2  Quinn");
		assertEquals(2, quinn.size());
		assertEquals(0x0064ff, quinn.get(1).color & 0xffffff);
		back();
	}

	@Test
	public void listScrollsByDragFlingAndButtonsAndShowMyScoreGoesToTheUsersRank() throws Exception {
		levelSelect(9401);
		for (int i = 1; i <= 12; i++)
			score(String.format("Rank%02d", i), String.format("rank%02d", i), 9401, 10 + i);
		score("Riley", "riley14", 9401, 25);
		score("Quinn", "quinn13", 9401, 30);
		leaderboard();
		frame(f -> has(f, "10  Rank10"));
		assertEquals(14, board.game.entryCount);
		float top = LIST_TOP + BASELINE, end = 720 - 14 * ROW + BASELINE;
		assertEquals(top, stillListY(), 0);

		// drag up by 40 px: the list follows while the finger is down and keeps going after release
		touch(MotionEvent.ACTION_DOWN, 500, 600);
		for (int y = 590; y >= 560; y -= 10) {
			Thread.sleep(35);
			touch(MotionEvent.ACTION_MOVE, 500, y);
		}
		Thread.sleep(35);
		float dragged = listY(frames.frame);
		assertTrue(dragged < top);
		touch(MotionEvent.ACTION_UP, 500, 560);
		Thread.sleep(70);
		float released = listY(frames.frame);
		float flung = stillListY();
		assertTrue(flung < released && flung > end);

		// holding the down button goes to the end of the list, the up button back to its top
		hold(1230, 600, f -> listY(f) == end);
		assertTrue(has(frames.frame, "14  Quinn"));
		hold(1230, 250, f -> listY(f) == top);

		// the menu at the top right offers Show My Score, which scrolls to Quinn's rank (14)
		tap(1230, 60);
		frame(f -> has(f, "Show My Score"));
		tap(900, 180);
		List<Text> frame = frame(f -> listY(f) == end && !has(f, "Show My Score"));
		assertEquals(2, all(frame, "14  Quinn").size());
		back();
	}

	@Test
	public void levelWithoutEntriesShowsAnEmptyListAndBackStillWorks() throws Exception {
		levelSelect(9403);
		new File(activity.getFilesDir(), "credentials.db").delete(); // as for a player who went offline
		leaderboard();
		Thread.sleep(500); // the count and the first rows have been asked for
		List<Text> frame = frame(f -> has(f, activity.chapters.get(0).name + "  >  Level 1") && !has(f, "Loading..."));
		assertEquals(Float.MAX_VALUE, listY(frame), 0);
		assertEquals(-1, board.game.entryCount);
		back();
	}
}
