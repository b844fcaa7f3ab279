/*
 * Sets up a full-screen landscape game screen and decides which level the GameView's renderer
 * loads. A saved in-progress game for the user named in the intent takes priority; otherwise the
 * intent's path, level and flags are used. The path "liveEdit" skips chapter loading, and any
 * other path is loaded as a chapter with a level picked by index. The lifecycle callbacks then
 * drive the renderer thread: onPause clears threadRunning and saves, onResume sets it and
 * interrupts the thread, and onDestroy stops and interrupts both the renderer and the game state's
 * submitter.
 */
package com.pelredex.arrangeescape;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import app.game.GameView;
import app.sync.SaveManager;
import game.core.Chapter;
import game.core.LevelInfo;

public class GameActivity extends Activity {
	GameView gameView;
	Context activityContext;

	/**
	 * Starts PreferencesActivity for a result, with request code 0.
	 */
	public final void openPreferences() {
		Intent i = new Intent(this, PreferencesActivity.class);
		startActivityForResult(i, 0);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		if (gameView == null) {
			gameView = new GameView(this);
		}
		activityContext = this;
		// The handler is attached before any level fields are set, so the renderer has it from the
		// start.
		gameView.renderer.handler = new GameHandler(this);
		Intent intent = getIntent();
		String path = "";
		int level = -1;
		int levelNumber = -1;
		LevelInfo levelInfo = null;
		// The save is loaded only when one exists and the intent carries a username; otherwise
		// levelInfo stays null and the intent extras are read instead.
		if (SaveManager.hasInProgress(this)) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.containsKey("username")) {
				gameView.renderer.userName = bundle.getString("username");
				levelInfo = SaveManager
						.loadInProgress(this, gameView.renderer.userName);
			}
		}
		if (levelInfo != null) {
			path = levelInfo.levelPath;
			levelNumber = levelInfo.levelNumber;
			gameView.renderer.levelConfig = levelInfo;
			// level stays -1 so that the chapter lookup below turns the saved levelNumber into an
			// index.
			level = -1;
		} else {
			// If the intent has no extras, getExtras() returns null and the exception is
			// swallowed, leaving path as "" and level as -1.
			try {
				path = intent.getExtras().getString("path", "");
				level = intent.getExtras().getInt("level", -1);
				gameView.renderer.isReplay = intent.getExtras().getBoolean(
						"isReplay");
				// A replay keeps the screen on for as long as this window is visible.
				if (gameView.renderer.isReplay == true) {
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				gameView.renderer.showHelp = intent.getExtras().getBoolean(
						"isHelp");
				gameView.renderer.userName = intent.getExtras().getString(
						"username");
			} catch (Exception ex) {
			}
		}
		if (path.equals("liveEdit")) {
			gameView.renderer.liveEdit = true;
			gameView.renderer.levelTitle = "Live Edit";
			gameView.renderer.levelIndex = 0;
			gameView.renderer.levelPack = 0;
		} else {
			Chapter chapter = SaveManager.loadLevel(path, this);
			int levelIndex = 1;
			if (level == -1) {
				// a saved game stores the level number; look up its index in the chapter
				for (int ii = 1; ii <= chapter.getLevelCount(); ii++) {
					if (chapter.getLevel(ii).number == levelNumber) {
						level = ii;
						break;
					}
				}
			}
			// When neither the intent nor the saved level number yields an index, the in-progress
			// save is deleted and levelIndex falls back to 1.
			if (level != -1) {
				levelIndex = level;
			} else {
				SaveManager.deleteInProgress(this);
			}
			gameView.renderer.levelTitle = chapter.name;
			gameView.renderer.levelIndex = levelIndex;
			gameView.renderer.levelPack = chapter.last;
			// With showHelp set, the level before levelIndex is loaded (levelIndex - 2 + 1); for
			// example, levelIndex 3 loads level 2.
			if (gameView.renderer.showHelp) {
				gameView.renderer.levelData = chapter
						.getLevel(levelIndex - 2 + 1);
			} else {
				gameView.renderer.levelData = chapter.getLevel(levelIndex);
			}
			gameView.renderer.levelPath = path;
		}
		setContentView(gameView);
	}

	@Override
	protected void onDestroy() {
		// Sets each thread's stopped flag and interrupts it to wake any sleep, then drops the
		// renderer reference.
		if (gameView != null && gameView.renderer != null
				&& gameView.renderer.gameState != null) {
			gameView.renderer.gameState.submitter.stopped = true;
			gameView.renderer.gameState.submitter.interrupt();
			gameView.renderer.stopped = true;
			gameView.renderer.interrupt();
			gameView.renderer = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (gameView.renderer.handleKey(keyCode)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing threadRunning pauses the renderer. The game is saved only while the renderer
		// and game state are still live and not stopped or destroyed.
		gameView.renderer.threadRunning = false;
		if (gameView != null && gameView.renderer != null
				&& gameView.renderer.gameState != null
				&& gameView.renderer.stopped == false
				&& gameView.renderer.gameState.destroyed == false) {
			gameView.saveGame();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sets threadRunning again, and the interrupt wakes the renderer thread from any sleep.
		gameView.renderer.threadRunning = true;
		gameView.renderer.interrupt();
	}
}
