package com.pelredex.arrangeescape;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import app.game.LevelPackThread;
import app.game.LevelSelectThread;
import app.game.LevelSelectView;
import app.game.MainMenuView;
import app.game.MenuSurfaceView;
import app.game.MenuView2;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The tests' part of the phone: the main looper, surfaces, taps and keys, on a 1280x720 screen. */
public class Phone {
	/** Runs the main looper until the condition holds, for at most 30 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(30000, condition);
	}

	/** Runs the main looper until the condition holds, for at most `timeout` ms. */
	public static void waitFor(long timeout, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	public static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static View content(Dialog dialog) {
		return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** What the phone does for a new surface: create it, then report its size. */
	public static void showSurface(View view) {
		SurfaceHolder holder = ((SurfaceView) view).getHolder();
		for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
		}
	}

	/** A tap; the screen's thread reads touches under the holder's lock, so it sees the whole tap at once. */
	public static void tap(View view, float x, float y) {
		synchronized (((SurfaceView) view).getHolder()) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	public static void press(Window.Callback target, int keyCode) {
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	public static void back(Window.Callback target) {
		press(target, KeyEvent.KEYCODE_BACK);
	}

	/** Starts the app and gives its loading screen a surface. */
	public static ActivityController<MainMenuActivity> startApp() {
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
		showSurface(content(controller.get()));
		return controller;
	}

	/** Ends the app. */
	public static void close(ActivityController<?> controller) {
		if (content(controller.get()) instanceof MenuSurfaceView) {
			showSurface(content(controller.get())); // its size thread ends once it has a size
		}
		controller.pause().stop().destroy();
	}

	/** Gives the shown screen a surface, waits for the main menu and gives it its own. */
	public static MainMenuView showMenu(Activity activity) throws Exception {
		showSurface(content(activity));
		waitFor(() -> content(activity) instanceof MainMenuView);
		showSurface(content(activity));
		return (MainMenuView) content(activity);
	}

	/** Taps a main menu button, laid out as MenuRenderThread.layout does for 1280x720. */
	public static void tapMenuItem(Activity activity, int item) throws Exception {
		MainMenuView menu = (MainMenuView) content(activity);
		waitFor(() -> !menu.thread.fadingIn); // a choice is taken only once the last fade has ended
		touchMenuItem(menu, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The tap alone: the menu's message to the activity waits in the main looper. */
	public static void touchMenuItem(MainMenuView menu, int item) {
		int width = menu.thread.buttonBitmap.getWidth(), height = menu.thread.buttonBitmap.getHeight();
		int spacing = (int) (720 * .025f), top = (720 - 5 * (height + spacing)) / 2;
		tap(menu, 1280 - 1280 * .025f - width / 2f, top + (spacing + height) * item + height / 2f);
	}

	/** Opens the level pack menu from the main menu. */
	public static MenuView2 openPacks(Activity activity) throws Exception {
		tapMenuItem(activity, 0);
		waitFor(() -> content(activity) instanceof MenuView2);
		showSurface(content(activity));
		return (MenuView2) content(activity);
	}

	/** Taps a pack tile, laid out as LevelPackThread.setupLayout does for 1280x720. */
	public static void tapPack(Activity activity, int index) {
		LevelPackThread thread = ((MenuView2) content(activity)).thread;
		int width = thread.tileBitmap.getWidth(), height = thread.tileBitmap.getHeight();
		int gap = (int) (1280 * 0.04f), left = (1280 - width * 2 - gap) / 2;
		tap(content(activity), (index % 2 == 0 ? left : left + width + gap) + width / 2,
				(int) (720 * 0.28f) + (height + (int) (720 * 0.09f)) * (index / 2) + height / 2);
	}

	/** Taps the tile of a level (from 1) in the level select, laid out as initLayout does for 1280x720. */
	public static void tapLevelTile(Activity activity, int level) {
		LevelSelectThread thread = ((LevelSelectView) content(activity)).thread;
		int width = thread.levelTile.getWidth(), height = thread.levelTile.getHeight();
		int margin = (1280 - (int) (0.6f * 1280) - width) / 2;
		tap(content(activity), margin + width / 2, (int) (0.18f * 720) + margin + (height + margin) * (level - 1) + height / 2);
	}

	/** Taps a button of the level select's bottom bar: 0 Leaderboards, 1 Replay, 2 Play. */
	public static void tapLevelButton(Activity activity, int button) {
		LevelSelectThread thread = ((LevelSelectView) content(activity)).thread;
		int width = thread.buttonBar.getWidth(), left = 1280 - width;
		int[] x = { left, (int) (0.478f * width) + left, (int) (0.797f * width) + left, 1280 };
		tap(content(activity), (x[button] + x[button + 1]) / 2, 720 - thread.buttonBar.getHeight() / 2);
	}
}
