/*
 * Plays the shipped level assets through PuzzleGame with instant animation. Pack levels are driven
 * by their SOLUTIONS strings and must reach the door in exactly their par, and help levels are
 * driven by their recorded replays. A third test reads the free-level list in 123.db and expects
 * every level of the first four packs except the first pack's last.
 */
package com.pelredex.arrangeescape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.sync.Preferences;
import app.sync.SaveFile;
import app.sync.SaveManager;
import game.core.Chapter;
import game.core.Level;
import game.core.PuzzleGame;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
	/** The fewest moves for level number i (0 left, 1 right, 2 climb, 3 pick up / put down, 4 exit, 5 portable). */
	static final String[] SOLUTIONS = { "", "111211212", "131132212", "12131303123221", "311300031132211111",
			"131111311", "1311111111553221", "32111332301323221", "311212303123221", "00000", "3111113221",
			"112111111", "111411", "3111413221", "1403143221", "2111030130311211302000031112132211111",
			"1111111111", "3132131413221" };

	final Context context = RuntimeEnvironment.getApplication();
	final ArrayList<PuzzleGame> games = new ArrayList<PuzzleGame>();

	/**
	 * Each game owns a submitter thread; flagging and interrupting it keeps threads from running
	 * on into later tests.
	 */
	@After
	public void stopThreads() {
		for (PuzzleGame g : games) {
			g.submitter.stopped = true;
			g.submitter.interrupt();
		}
	}

	/** A game with instant moves; a replay when help is set, as GameThread builds it for a help video. */
	PuzzleGame game(Level level, int levelIndex, boolean help) {
		Preferences prefs = new Preferences(context);
		prefs.animSpeed = -1;
		prefs.replayAnimSpeed = -1;
		PuzzleGame g = new PuzzleGame(context, 0, levelIndex, level, 1280, 720, prefs, null, help, help, "tester",
				new Handler(Looper.getMainLooper()));
		games.add(g);
		return g;
	}

	@Test
	public void everyPackLevelCanBeFinishedInItsPar() {
		ArrayList packs = SaveManager.loadAllLevels(context);
		assertEquals("the help pack is not listed", 5, packs.size());
		int number = 0;
		for (Object pack : packs) {
			Chapter chapter = (Chapter) pack;
			for (int i = 1; i <= chapter.getLevelCount(); i++) {
				Level level = chapter.getLevel(i);
				assertEquals(chapter.name + " in order", ++number, level.number);
				String moves = SOLUTIONS[level.number];
				// The level's par is kept in timeLimit and must equal its solution length.
				assertEquals("par", moves.length(), level.timeLimit);
				PuzzleGame g = game(level, i, false);
				for (int m = 0; m < moves.length(); m++) {
					// A solution digit minus '0' gives the action code, so '3' gives action 3.
					g.pendingAction = moves.charAt(m) - '0';
					g.handleMove();
				}
				assertEquals("every move counts", moves.length(), g.moveCount.count());
				// One more handleMove after the last action must leave phase at 1, which this test
				// reads as ending on a door.
				g.handleMove();
				assertEquals("level " + level.number + " ends on a door", 1, g.phase);
			}
		}
		// number reached 17, so each of the 18 entries except the unused index 0 served one level.
		assertEquals(SOLUTIONS.length - 1, number);
	}

	@Test
	public void everyHelpVideoPlaysItsLevelToTheEnd() {
		Chapter help = SaveManager.loadLevel("levels/helplevels", context);
		// Topics 0 and 1 have text help in selectMenuItem, so only the others have a help level.
		assertEquals(Theme.categoryNames.length - 2, help.getLevelCount());
		for (int topic = 2; topic < Theme.categoryNames.length; topic++) {
			// GameActivity picks the level before levelIndex, PuzzleGame the replay levelIndex - 2.
			PuzzleGame g = game(help.getLevel(topic - 2 + 1), topic, true);
			int length = SaveManager.loadHelpReplay(context, topic - 2).length;
			// No pending action is set, so each call must play one replay move for the count to
			// reach the replay's length.
			for (int m = 0; m < length; m++)
				g.handleMove();
			assertEquals(Theme.categoryNames[topic], length, g.moveCount.count());
			g.handleMove();
			assertEquals(Theme.categoryNames[topic], 1, g.phase);
		}
	}

	@Test
	public void theFreeLevelsAreThoseOfTheFirstFourPacksButTheFirstPacksLast() {
		ArrayList packs = SaveManager.loadAllLevels(context);
		ArrayList<Integer> expected = new ArrayList<Integer>();
		for (int p = 0; p < 4; p++)
			for (int i = 1; i <= ((Chapter) packs.get(p)).getLevelCount(); i++)
				if (p > 0 || i < ((Chapter) packs.get(p)).getLevelCount())
					expected.add(((Chapter) packs.get(p)).getLevel(i).number);
		// read as the level select reads it
		SaveFile file = new SaveFile("123.db", context);
		file.beginHashing();
		ArrayList<Integer> free = new ArrayList<Integer>();
		for (int k = file.readInt(1); k > 0; k--)
			free.add(file.readInt(4));
		assertTrue("checksum", file.verifyChecksum());
		assertEquals(expected, free);
	}
}
