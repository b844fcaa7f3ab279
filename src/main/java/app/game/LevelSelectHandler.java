/*
 * Turns message codes into actions on the hosting MainMenuActivity: 101 starts the selected level,
 * or opens the main level pack when that level is locked, 102 opens a replay and 103 opens the
 * leaderboard. It runs on the looper of the thread that built LevelSelectView. It shares that
 * view's actionPending flag, which the view clears when it regains focus or gets a new surface.
 */
package app.game;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import app.sync.HttpFetcher;
import com.pelredex.arrangeescape.MainMenuActivity;

final class LevelSelectHandler extends Handler {
    final LevelSelectView view;

    LevelSelectHandler(LevelSelectView view) {
        this.view = view;
    }

    @Override
    public final void handleMessage(final Message msg) {
        String body;
        switch (msg.what) {
            case 101:
                // An unlocked level is first reported in the background with a form body of the
                // URL-encoded user name and password, the level id and action 3, and only then
                // launched.
                if(view.thread.isUnlocked(view.thread.level.number)){
                    String user = ((MainMenuActivity)view.context).username;
                    String pass = ((MainMenuActivity)view.context).password;
                    body = "user=" + Uri.encode(user) + "&pass=" + Uri.encode(pass) + "&levelId=" + view.thread.levelSet.getLevel(view.thread.currentLevelIndex).number + "&action=" + 3;
                    HttpFetcher.fetchInBackground(view.context, "https://games.example/android/apps/ArrangeEscape/logAction.php", body);
                    // play level
                    if (!view.actionPending) {
                        // Set before launching, so repeated 101, 102 or 103 messages are ignored
                        // until the view clears the flag again.
                        view.actionPending = true;
                        ((MainMenuActivity)view.context).playLevel(view.thread.levelSet.description, view.thread.currentLevelIndex);
                    }
                }else{
                    ((MainMenuActivity)view.context).loadPack("com.pelredex.arrangeescape.levels.mainpack");
                }
                break;
            case 102:
                // show level details
                if (!view.actionPending) {
                    view.actionPending = true;
                    ((MainMenuActivity)view.context).playReplay(view.thread.levelSet.description, view.thread.currentLevelIndex);
                }
                break;
            case 103:
                // play level
                if (!view.actionPending) {
                    view.actionPending = true;
                    ((MainMenuActivity)view.context).showLeaderboard(view.thread.levelSet, view.thread.currentLevelIndex);
                }
                break;
        }
    }
}
