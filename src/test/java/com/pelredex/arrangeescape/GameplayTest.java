/*
 * Drives the game screen end to end under Robolectric, then checks the move rules on small boards
 * built in code. The screen tests start GameActivity with the intent extras the level select uses
 * and give its view a surface. They then send key and touch events and poll fields of the game
 * thread and its game state, since that thread runs on its own. Tap helpers read button positions
 * from the thread's private layout fields by reflection. The rule tests build a Level from text
 * rows, make a PuzzleGame directly and call handleMove once per action, with no thread. Game
 * threads and games are collected so teardown can stop them and their submitter threads.
 */
package com.pelredex.arrangeescape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.game.GameThread;
import app.sync.LevelRecord;
import app.sync.Preferences;
import app.sync.ProgressStore;
import app.sync.SaveManager;
import game.core.Level;
import game.core.Piece;
import game.core.Point;
import game.core.PuzzleGame;
import game.core.Tweener;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Config shadow swaps Paint.measureText for every test in this class, so dialog buttons get
 * widths from their texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameplayTest.TextWidthPaint.class)
public class GameplayTest {
	/**
	 * Robolectric's legacy graphics measure a text as one pixel per character, which leaves the
	 * dialogs' buttons (sized from their texts) without width; this measures as a phone roughly does.
	 */
	@Implements(Paint.class)
	public static class TextWidthPaint extends ShadowPaint {
		/**
		 * Robolectric injects the Paint being shadowed, so its own text size is used.
		 */
		@RealObject
		Paint paint;

		@Implementation
		protected float measureText(String text) {
			// Half the text size per character: "Restart" at size 32 measures 7 * 32 / 2 = 112 px.
			return text.length() * paint.getTextSize() / 2;
		}
	}

	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Games whose submitter threads teardown stops: those built by game() and, at teardown, each
	 * open game thread's game state.
	 */
	final ArrayList<PuzzleGame> games = new ArrayList<PuzzleGame>();

	/**
	 * One entry per open() call; a test that reopens the screen leaves several threads here.
	 */
	final ArrayList<GameThread> threads = new ArrayList<GameThread>();
	/**
	 * The latest opened screen; all helpers below act on these three.
	 */
	ActivityController<GameActivity> controller;
	GameActivity activity;
	GameThread gt;

	@After
	public void stopThreads() throws InterruptedException {
		// The stop flag and interrupt come before any join, so a thread sleeping or waiting wakes
		// and sees the flag.
		for (GameThread t : threads) {
			t.stopped = true;
			t.interrupt();
			// The game state is taken here so the loop below also stops its submitter.
			if (t.gameState != null)
				games.add(t.gameState);
		}
		for (PuzzleGame g : games) {
			g.submitter.stopped = true;
			g.submitter.interrupt();
		}
		// Joining after every submitter is told to stop; each join gives up after 5 s rather than
		// hang the run.
		for (GameThread t : threads)
			t.join(5000);
	}

	interface Condition {
		boolean holds();
	}

	/**
	 * Polls every 5 ms for up to 15 s and fails with the description on timeout; conditions read
	 * fields the game thread writes.
	 */
	static void waitFor(String what, Condition c) {
		long end = System.currentTimeMillis() + 15000;
		while (!c.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			SystemClock.sleep(5);
		}
	}

	/** Instant moves, in play and in replays. */
	void instantMoves() {
		// Saved to storage so the game reads them when it loads; must run before open() to take
		// effect.
		Preferences prefs = new Preferences(context);
		prefs.animSpeed = -1;
		prefs.replayAnimSpeed = -1;
		prefs.save();
	}

	/** Starts GameActivity as the level select does and gives it a 1280x720 surface. */
	void open(String path, int level, boolean replay, boolean help, String user) {
		Intent intent = new Intent(context, GameActivity.class).putExtra("path", path).putExtra("level", level)
				.putExtra("isReplay", replay).putExtra("isHelp", help).putExtra("username", user);
		// Only create, start and resume run; the surface is given separately below.
		controller = Robolectric.buildActivity(GameActivity.class, intent).create().start().resume();
		activity = controller.get();
		// The renderer is the game thread; open() returns once it reports running.
		gt = activity.gameView.renderer;
		threads.add(gt);
		Phone.showSurface(activity.gameView);
		waitFor("the level load", () -> gt.running);
	}

	void leave() {
		controller.pause().stop().destroy();
	}

	int moves() {
		// The move count is read from the live game state, so it also tracks undo and restart.
		return gt.gameState.moveCount.count();
	}

	/** A key press once the key repeat allows it. */
	void key(int keyCode) {
		// Waits until more than four idle frames have passed, and the key must be consumed
		// (onKeyDown returns true).
		waitFor("key repeat", () -> gt.idleFrames > 4);
		assertTrue(activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
	}

	void keyMove(int keyCode, int count) {
		key(keyCode);
		// Also waits for the animator to have no tweens, so the next key meets a finished move.
		waitFor(count + " moves", () -> moves() == count && !gt.gameState.animator.hasTweens());
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now; meta state 0.
		activity.gameView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * A tap that the game thread sees press and release in frames of their own. The tracker takes the
	 * press flag before the position, and Robolectric's MotionEvent.getX is slow enough for a frame to
	 * fall in between: a move to the spot first keeps the position current.
	 */
	void tap(float x, float y) {
		press(x, y);
		release(x, y);
		// The 100 ms pause keeps this tap's release frames apart from the next press.
		SystemClock.sleep(100);
	}

	void press(float x, float y) {
		// The thread's private touch tracker, read by reflection so the wait can see the press
		// register.
		TouchTracker tracker = ReflectionHelpers.getField(gt, "inputState");
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitFor("the press", () -> tracker.down);
	}

	void release(float x, float y) {
		TouchTracker tracker = ReflectionHelpers.getField(gt, "inputState");
		touch(MotionEvent.ACTION_UP, x, y);
		// Also ends once the thread has stopped, because a tap such as Continue can finish the
		// activity.
		waitFor("the release", () -> !tracker.down || gt.stopped);
	}

	int field(String name) {
		// Reads a private int field of the game thread by name.
		return ReflectionHelpers.<Integer>getField(gt, name);
	}

	/** Touch button slot `column` of the bottom row. */
	void tapSlot(int column) {
		// Centre of a bottom-row cell: with cellScale 80, column 1 gives x = 80 + 40 = 120 and y =
		// viewHeight - 40.
		float cell = ReflectionHelpers.<Float>getField(gt, "cellScale");
		tap(column * cell + cell / 2, gt.viewHeight - cell / 2);
	}

	void tapMenuRow(int row) {
		int[] labelY = ReflectionHelpers.getField(gt, "labelY");
		// Rows are offset by pauseGap from labelY and tapped at half a menu line height.
		tap(field("menuX") + field("menuW") / 2, labelY[row] + field("pauseGap") + field("menuLineH") / 2);
	}

	void tapYes() {
		// Centre of the Yes button of a yes/no question.
		tap(field("yesX") + field("choiceW") / 2, (field("choiceTop") + field("choiceBottom")) / 2);
	}

	void idleMainLooper() {
		// Runs work posted to the main looper, such as started activities and server replies.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	// The jobs, through GameActivity as the level select starts it.

	static final int KEY_LEFT = KeyEvent.KEYCODE_DPAD_LEFT, KEY_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT,
			KEY_UP = KeyEvent.KEYCODE_DPAD_UP, KEY_UNDO = KeyEvent.KEYCODE_DEL;
	/** levels/pack1.aep level 1 ("steps", number 1) is finished by these nine moves. */
	static final int[] STEPS = { KEY_RIGHT, KEY_RIGHT, KEY_RIGHT, KEY_UP, KEY_RIGHT, KEY_RIGHT, KEY_UP, KEY_RIGHT, KEY_UP };

	void playSteps() {
		// Move i is expected to bring the count to i + 1, so a lost key fails here.
		for (int i = 0; i < STEPS.length; i++)
			keyMove(STEPS[i], i + 1);
	}

	void finishSteps() {
		playSteps();
		// Phase 4 is the end panel, as the level-end assertions below label it.
		waitFor("the end panel", () -> gt.gameState.phase == 4);
	}

	@Test
	public void playALevelWithKeysTouchButtonsAndTheOutOfBoundsDialog() {
		instantMoves();
		open("levels/pack3.aep", 1, false, false, "Player");
		// Level index 1 of pack3 carries the level number 9.
		assertEquals(9, gt.levelData.number);
		keyMove(KEY_LEFT, 1);
		keyMove(KEY_LEFT, 2);
		keyMove(KEY_LEFT, 3);
		// Three steps from column 11 end at 3, the conveyor adding the difference.
		assertEquals("the conveyor carried the player", 3, gt.gameState.cursor.start.get());

		tapSlot(1);
		// Slot 1 steps again, this time off the board, which shows the undo/restart dialog and
		// counts as move 4.
		waitFor("a fall off the board", () -> gt.gameState.atEdge);
		assertEquals(4, moves());
		int undoX = field("undoX") + field("buttonW") / 2, restartX = field("restartX") + field("buttonW") / 2;
		int buttonY = (field("buttonTop") + field("buttonBottom")) / 2;
		// Undo's x but the message's y: the tap must leave the dialog open.
		tap(undoX, field("msgY"));
		assertTrue("the message above the buttons is no button", gt.gameState.atEdge);
		tap(undoX, buttonY);
		waitFor("undo", () -> !gt.gameState.atEdge && moves() == 3);
		assertEquals(3, gt.gameState.cursor.start.get());

		tapSlot(1);
		waitFor("a fall off the board", () -> gt.gameState.atEdge);
		tap(restartX, buttonY);
		waitFor("restart", () -> !gt.gameState.atEdge && moves() == 0);
		// Restart puts the player back on the start column 11.
		assertEquals(11, gt.gameState.cursor.start.get());
		tapSlot(0);
		waitFor("a step left by touch", () -> moves() == 1);
	}

	@Test
	public void undoAndThePauseMenu() {
		instantMoves();
		open("levels/pack1.aep", 1, false, false, "Player");
		keyMove(KEY_RIGHT, 1);
		key(KEY_UNDO);
		waitFor("undo by key", () -> moves() == 0);
		keyMove(KEY_RIGHT, 1);
		tap(field("rightButtonX") + field("buttonSize") / 2, field("rightButtonY") + field("buttonSize") / 2);
		waitFor("undo by button", () -> moves() == 0);

		keyMove(KEY_RIGHT, 1);
		// Back opens the pause menu (menuState 1); rows are 0 resume, 1 restart, 2 settings, 3
		// quit.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(1, gt.gameState.menuState);
		tapMenuRow(0);
		waitFor("resume", () -> gt.gameState.menuState == 0);
		key(KeyEvent.KEYCODE_BACK);
		tapMenuRow(1);
		// Restart first asks a question (menuState 2); Yes clears the moves.
		waitFor("the restart question", () -> gt.gameState.menuState == 2);
		tapYes();
		waitFor("restart", () -> moves() == 0 && gt.gameState.menuState == 0);

		keyMove(KEY_RIGHT, 1);
		key(KeyEvent.KEYCODE_BACK);
		tapMenuRow(2);
		// Idling lets the posted startActivity be recorded so getNextStartedActivity finds it.
		idleMainLooper();
		Intent settings = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
		// The settings screen covers the game, a setting is changed, and the game gets focus back.
		activity.gameView.onWindowFocusChanged(false);
		// Pausing must write an in-progress save.
		controller.pause();
		assertTrue(SaveManager.hasInProgress(context));
		Preferences prefs = new Preferences(context);
		prefs.load();
		prefs.tileSize = 21;
		prefs.save();
		controller.resume();
		activity.gameView.onWindowFocusChanged(true);
		// A changed tile size reloads the level; phase 0 and cellSize 21 show the reload applied,
		// and the menu stays open.
		waitFor("the settings reload", () -> gt.phase == 0 && gt.gameState.cellSize == 21);
		assertFalse(gt.reloadPending);
		assertEquals("still paused", 1, gt.gameState.menuState);

		tapMenuRow(3);
		// Quit asks too (menuState 3); Yes finishes the activity and clears the in-progress save.
		waitFor("the quit question", () -> gt.gameState.menuState == 3);
		tapYes();
		waitFor("the activity to end", () -> activity.isFinishing());
		assertFalse(SaveManager.hasInProgress(context));
	}

	@Test
	public void finishingALevelRecordsTheRunAndSubmitsTheScore() {
		instantMoves();
		open("levels/pack1.aep", 1, false, false, "Player");
		finishSteps();
		ProgressStore store = new ProgressStore(context);
		store.load("Player");
		LevelRecord record = store.getLevel(1);
		// The record stores best moves in stars and completions in score, per these messages.
		assertEquals("best moves", 9, record.stars);
		assertEquals("completions", 1, record.score);
		// One byte per move: 1 for each right step and 2 for each up key, matching STEPS.
		assertEquals("111211212", bytes(record.data, 9));
		// The reply arrives through the main looper, so it is idled on every poll until the status
		// message clears.
		waitFor("the server's reply", () -> {
			idleMainLooper();
			return gt.gameState.statusMessage.equals("");
		});

		int buttonY = (field("endButtonTop") + field("endButtonBottom")) / 2;
		// Restart on the end panel, centred between its left and right edges.
		tap((field("restartBtnX") + field("restartBtnRight")) / 2, buttonY);
		waitFor("restart", () -> gt.gameState.phase == 0 && moves() == 0);
		finishSteps();
		// Nine moves again is no improvement, so no replay is sent, yet completions rise to 2.
		assertFalse("no new best", gt.gameState.sendReplay);
		store.load("Player");
		assertEquals(2, store.getLevel(1).score);
		assertEquals(9, store.getLevel(1).stars);
		// Continue ends the activity.
		tap((field("continueBtnX") + field("continueBtnRight")) / 2, buttonY);
		waitFor("the activity to end", () -> activity.isFinishing());
	}

	@Test
	public void leavingMidLevelSavesAndOnlyTheSameUserResumes() {
		instantMoves();
		open("levels/pack1.aep", 1, false, false, "Player");
		keyMove(KEY_RIGHT, 1);
		keyMove(KEY_RIGHT, 2);
		// Leaving mid-level writes an in-progress save.
		leave();
		assertTrue(SaveManager.hasInProgress(context));

		// Asking for level 2 still resumes the saved level 1 with its two moves.
		open("levels/pack1.aep", 2, false, false, "Player");
		assertEquals("the saved level, not the one asked for", 1, gt.levelData.number);
		assertEquals(2, moves());
		assertEquals(3, gt.gameState.cursor.start.get());
		// Undo works on moves made before the save.
		key(KEY_UNDO);
		waitFor("undo of a resumed move", () -> moves() == 1);
		assertEquals(2, gt.gameState.cursor.start.get());
		leave();

		// Another user ignores the save and gets level 2 fresh.
		open("levels/pack1.aep", 2, false, false, "Other");
		assertEquals(2, gt.levelData.number);
		assertEquals(0, moves());
	}

	@Test
	public void leavingDuringTheLevelEndFinishesTheLevelWithoutASave() {
		instantMoves();
		open("levels/pack1.aep", 1, false, false, "Player");
		playSteps();
		// Pausing once the doors open completes the level: end panel, record stored, no
		// in-progress save.
		waitFor("the doors to open", () -> gt.gameState.phase != 0);
		controller.pause();
		assertEquals("the end panel", 4, gt.gameState.phase);
		assertFalse(SaveManager.hasInProgress(context));
		ProgressStore store = new ProgressStore(context);
		store.load("Player");
		assertEquals(9, store.getLevel(1).stars);
	}

	@Test
	public void replayPlaysTheStoredBestRunWithTheStepButtons() {
		// The best run is stored first so the replay has moves to play: nine, as bytes 1 right and
		// 2 climb.
		ProgressStore store = new ProgressStore(context);
		store.load("Player");
		LevelRecord record = store.getLevel(1);
		record.stars = 9;
		record.score = 1;
		record.data = new byte[] { 1, 1, 1, 2, 1, 1, 2, 1, 2 };
		store.save();
		open("levels/pack1.aep", 1, true, false, "Player");
		// A replay shows its own pause menu labels.
		assertArrayEquals(Theme.pauseMenuReplay, (String[]) ReflectionHelpers.getField(gt, "menuLabels"));

		waitFor("the replay to play", () -> moves() >= 3);
		int y = field("topMargin") + field("buttonSize") / 2;
		int back = field("firstButtonX") + field("buttonSize") / 2;
		int forward = field("secondButtonX") + field("buttonSize") / 2;
		// Holding the back step button runs the replay back to move 0.
		press(back, y);
		waitFor("step back to the start", () -> moves() == 0);
		release(back, y);
		// Holding forward runs to the end panel; the last move leaves the player on column 10.
		press(forward, y);
		waitFor("the replay to end", () -> gt.gameState.phase == 4);
		release(forward, y);
		assertEquals(9, moves());
		assertEquals(10, gt.gameState.cursor.start.get());
		store.load("Player");
		// Score is unchanged at 1, so watching a replay records no completion.
		assertEquals("a replay submits nothing", 1, store.getLevel(1).score);
	}

	@Test
	public void helpVideoPlaysTheTopicsMovesAndEnds() {
		instantMoves();
		// Help topic 2 of the help levels plays level 101 as a video.
		open("levels/helplevels", 2, true, true, "Player");
		assertEquals("the topic's level", 101, gt.levelData.number);
		assertArrayEquals(Theme.pauseMenuVideo, (String[]) ReflectionHelpers.getField(gt, "menuLabels"));
		// The video finishes the activity itself after its seven moves, leaving no save.
		waitFor("the video to end the activity", () -> activity.isFinishing());
		assertEquals(7, moves());
		assertFalse(SaveManager.hasInProgress(context));
	}

	@Test
	public void aHelpVideoLeftPartWayIsNotSavedAndTheNextTopicPlaysItsOwn() {
		// Without instantMoves the video moves slowly, so the screen can be left part way.
		open("levels/helplevels", 2, true, true, "Player");
		waitFor("a move of the video", () -> moves() > 0);
		leave();
		assertFalse(SaveManager.hasInProgress(context));

		open("levels/helplevels", 3, true, true, "Player");
		// Topic 3 loads its own level 102, not the unsaved video.
		assertEquals("the next topic's level", 102, gt.levelData.number);
		assertTrue(gt.showHelp);
	}

	// The move rules, on levels built here and played move by move as the game thread does.

	static final int LEFT = 0, RIGHT = 1, CLIMB = 2, CARRY = 3, PORTABLE = 5;

	/** '#' wall, 'B' box 20, 'P' portable block 26, '>' conveyor 31, '@' player facing right. */
	static Level map(String... rows) {
		// Rows must be equal length; other characters, '.' included, add nothing.
		Level level = new Level();
		// Indices of the last column and row: ten-character rows in six rows give (9, 5).
		level.bottomRight = new Point(rows[0].length() - 1, rows.length - 1);
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++) {
				char c = rows[y].charAt(x);
				// '#' is built as piece type 35.
				if (c == '#')
					level.addPiece(new Piece(x, y, 35));
				else if (c == 'B')
					level.addPiece(new Piece(x, y, 20));
				else if (c == 'P')
					level.addPiece(new Piece(x, y, 26));
				else if (c == '>')
					level.addPiece(new Piece(x, y, 31));
				else if (c == '@')
					level.playerStart = new Point(x, y);
			}
		return level;
	}

	/** A game with instant moves, driven move by move as the game thread does. */
	PuzzleGame game(Level level) {
		// These prefs are only passed to the constructor, not saved.
		Preferences prefs = new Preferences(context);
		prefs.animSpeed = -1;
		PuzzleGame g = new PuzzleGame(context, 0, 1, level, 1280, 720, prefs, null, false, false,
				"tester", new Handler(Looper.getMainLooper()));
		// Kept so teardown stops this game's submitter thread.
		games.add(g);
		return g;
	}

	static void play(PuzzleGame g, int... moves) {
		for (int m : moves) {
			// One action per handleMove call, as the game thread would set it.
			g.pendingAction = m;
			g.handleMove();
		}
	}

	static void assertPlayer(PuzzleGame g, int x, int y) {
		// cursor.start holds the player's x and cursor.end the y.
		assertEquals("player x", x, g.cursor.start.get());
		assertEquals("player y", y, g.cursor.end.get());
	}

	static void assertAt(Piece p, int x, int y) {
		// Compares "x,y" strings so a failure shows both coordinates at once.
		assertEquals(x + "," + y, x + "," + y, p.position.x + "," + p.position.y);
	}

	@Test
	public void climbCarryDropAndUndoRestoresTheBoard() {
		PuzzleGame g = game(map(
				"##########",
				"#........#",
				"#........#",
				"#........#",
				"#@.B.#...#",
				"##########"));
		// The same Piece object is followed through every move and undo below.
		Piece box = g.board.pieceAt(3, 4);

		play(g, RIGHT, RIGHT);
		assertPlayer(g, 2, 4);
		// The second right step hits the box at column 3, and a blocked step is not counted.
		assertEquals("a blocked step is no move", 1, g.moveCount.count());

		play(g, CARRY);
		assertSame(box, g.cursor.fromPiece);
		// Carrying lifts the box onto the player's head at (2, 3).
		assertAt(box, 2, 3);
		play(g, RIGHT, RIGHT);
		assertPlayer(g, 4, 4);
		assertAt(box, 4, 3);

		play(g, CLIMB);
		// Climbing the wall at (5, 4) puts the player on top, the box rising with him.
		assertPlayer(g, 5, 3);
		assertAt(box, 5, 2);

		play(g, CARRY);
		assertNull(g.cursor.fromPiece);
		// The drop places the box one cell ahead on the floor: (6, 4).
		assertAt(box, 6, 4);
		assertEquals(6, g.moveCount.count());
		// Recorded actions: right 1, carry 3, right 1, right 1, climb 2, carry 3.
		assertEquals("one byte per move", "131123", bytes(g.replayData, 6));

		for (int i = 0; i < 6; i++)
			g.undo();
		assertPlayer(g, 1, 4);
		assertEquals(1, g.cursor.facing);
		assertNull(g.cursor.fromPiece);
		assertAt(box, 3, 4);
		assertEquals(0, g.moveCount.count());
		// The board's text equals the level source, so nothing is left out of place.
		assertEquals(g.levelSource.toString(), g.board.toString());
	}

	static String bytes(byte[] data, int n) {
		String s = "";
		// Only the first n entries are read.
		for (int i = 0; i < n; i++)
			s += data[i];
		return s;
	}

	@Test
	public void conveyorCarriesThePlayerAndTheCarriedBoxAndUndoPutsItBack() {
		PuzzleGame g = game(map(
				"###########",
				"#.........#",
				"#.........#",
				"#@B.......#",
				"###>....###",
				"###########"));
		Piece box = g.board.pieceAt(2, 3);
		// The conveyor piece starts under column 3 of the floor row.
		Piece conveyor = g.board.pieceAt(3, 4);

		play(g, CARRY, RIGHT, RIGHT);
		// The step onto the conveyor rides it to column 7, stopping before the wall at column 8,
		// with the carried box.
		assertPlayer(g, 7, 3);
		assertAt(conveyor, 7, 4);
		assertSame(box, g.cursor.fromPiece);
		assertAt(box, 7, 2);

		// One undo puts the player, the conveyor and the box back together, still carried.
		g.undo();
		assertPlayer(g, 2, 3);
		assertAt(conveyor, 3, 4);
		assertAt(box, 2, 2);
		assertSame(box, g.cursor.fromPiece);
	}

	@Test
	public void thePortableBlockIsSentAboveTheScreenAndCalledBackOverThePlayer() {
		PuzzleGame g = game(map(
				"########",
				"#......#",
				"#@P....#",
				"########"));
		Piece portable = g.board.pieceAt(2, 2);

		// The third action sends the block above the screen, not solid and off its cell.
		play(g, CARRY, CARRY, PORTABLE);
		assertFalse(portable.solid);
		assertTrue("above the screen: " + portable.position.y, portable.position.y < 0);
		assertNull(g.board.pieceAt(2, 2));

		// After a step right to column 2, calling it back lands it on the player's head, carried
		// again.
		play(g, RIGHT, PORTABLE);
		assertTrue(portable.solid);
		assertSame(portable, g.cursor.fromPiece);
		assertAt(portable, 2, 1);
	}

	@Test
	public void aTweenRedirectedToWhereItEndsStillRunsTheTweensQueuedAfterIt() {
		Tweener tweener = new Tweener();
		Piece piece = new Piece(0, 0, 20);
		// One tween, then two redirects queued behind it; the first ends where the tween already
		// ends.
		tweener.animate(piece, 0, 0, 0, 1, false);
		tweener.redirect(piece, 0, 1, false);
		tweener.redirect(piece, 2, 1, false);
		// Capped at 1000 updates so a tweener that never empties fails instead of hanging.
		for (int i = 0; i < 1000 && tweener.hasTweens(); i++)
			tweener.update();
		assertFalse(tweener.hasTweens());
		assertFalse(piece.selected);
	}
}
