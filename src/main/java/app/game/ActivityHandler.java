package app.game;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.pelredex.arrangeescape.GameActivity;

/**
 * Message handler used by {@link GameView} to pass UI requests
 * on to the enclosing {@link GameActivity}.
 */
final class ActivityHandler extends Handler {

    /**
     * The enclosing view whose activity is modified.
     */
    final GameView host;

    ActivityHandler(GameView host) {
        this.host = host;
    }

    /**
     * Processes pending UI messages from the game.
     */
    @Override
    public final void handleMessage(Message msg) {
        // Only codes 110 and 109 are handled; any other code is ignored. Both require host.context
        // to be a GameActivity.
        switch (msg.what) {
            // Open the preferences screen once (reloadPending guard
            // prevents multiple opens).
            case 110:
                // The flag is cleared by the game thread once the changed settings are reloaded.
                if (host.renderer.reloadPending == false) {
                    host.renderer.reloadPending = true;
                    ((GameActivity) host.context).openPreferences();
                }
                break;

            // Clear the FLAG_KEEP_SCREEN_ON flag, allowing the
            // device to sleep.
            case 109:
                ((GameActivity) host.context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
        }
    }
}
