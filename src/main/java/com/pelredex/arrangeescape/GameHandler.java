/*
 * Main-thread message handler for the game activity. It returns at once unless the game view, its
 * renderer and the game state all exist. Message 104 reads the submitter's response, compares it
 * with the stored progress and saves when needed. Message 105 only clears the status text.
 */
package com.pelredex.arrangeescape;

import android.os.Handler;
import android.os.Message;
import app.sync.LevelRecord;
import app.sync.ProgressStore;

final class GameHandler extends Handler {
	final GameActivity gameActivity;

	GameHandler(GameActivity argGameActivity) {
		gameActivity = argGameActivity;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (gameActivity.gameView == null || gameActivity.gameView.renderer == null
				|| gameActivity.gameView.renderer.gameState == null) {
			return;
		}
		switch (msg.what) {
		case 104:
			gameActivity.gameView.renderer.gameState.statusMessage = "";
			int status = -1;
			int score = -1;
			try {
				// The response is read as "status:score:…". For "1:350:x", status is 1 and score
				// is 350. For "2:350" the second indexOf gives -1, so the score parse throws,
				// score stays -1 and status stays 2.
				int sep = gameActivity.gameView.renderer.gameState.submitter.response.indexOf(":");
				status = Integer.parseInt(gameActivity.gameView.renderer.gameState.submitter.response.substring(0, sep));
				score = Integer.parseInt(gameActivity.gameView.renderer.gameState.submitter.response.substring(sep + 1,
						gameActivity.gameView.renderer.gameState.submitter.response.indexOf(":", sep + 1)));
			} catch (Exception e) {
			}
			ProgressStore store = new ProgressStore(gameActivity.activityContext);
			store.load(gameActivity.gameView.renderer.gameState.playerName);
			LevelRecord entry = store.getLevel(gameActivity.gameView.renderer.gameState.levelSource.number);
			// A status of 2, or a score that differs from the stored one, marks the store dirty
			// and saves it. A failed parse leaves both values at -1.
			if (status == 2 || entry.score != score) {
				store.dirty = true;
				store.save();
			}
			break;
		case 105:
			gameActivity.gameView.renderer.gameState.statusMessage = "";
			break;
		default:
			break;
		}
	}
}
