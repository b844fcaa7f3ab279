/*
 * Receives messages posted for the game surface view; every message is accepted and ignored,
 * because the switch has only a default branch.
 */
package app.game;

import android.os.Handler;
import android.os.Message;

final class GameSurfaceHandler extends Handler {
    final GameSurfaceView view;

    GameSurfaceHandler(GameSurfaceView view) {
        this.view = view;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            default:
                break;
        }
    }
}
