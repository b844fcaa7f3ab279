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
		if (gameActivity.gameView == null || gameActivity.gameView.engine == null
				|| gameActivity.gameView.engine.scoreUpload == null) {
			return;
		}
		switch (msg.what) {
		case 104:
			gameActivity.gameView.engine.scoreUpload.statusText = "";
			int status = -1;
			int score = -1;
			try {
				int sep = gameActivity.gameView.engine.scoreUpload.request.response.indexOf(":");
				status = Integer.parseInt(gameActivity.gameView.engine.scoreUpload.request.response.substring(0, sep));
				score = Integer.parseInt(gameActivity.gameView.engine.scoreUpload.request.response.substring(sep + 1,
						gameActivity.gameView.engine.scoreUpload.request.response.indexOf(":", sep + 1)));
			} catch (Exception e) {
			}
			ProgressStore store = new ProgressStore(gameActivity.activityContext);
			store.load(gameActivity.gameView.engine.scoreUpload.userName);
			LevelRecord entry = store.getLevel(gameActivity.gameView.engine.scoreUpload.level.id);
			if (status == 2 || entry.score != score) {
				store.dirty = true;
				store.save();
			}
			break;
		case 105:
			gameActivity.gameView.engine.scoreUpload.statusText = "";
			break;
		default:
			break;
		}
	}
}
