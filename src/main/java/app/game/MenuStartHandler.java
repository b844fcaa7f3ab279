/*
 * On any message, starts the main menu with the size the wait thread recorded, then drops that
 * thread from the view.
 */
package app.game;

import android.os.Handler;
import android.os.Message;

final class MenuStartHandler extends Handler {
    final MenuSurfaceView view;

    MenuStartHandler(MenuSurfaceView view) {
        this.view = view;
    }

    @Override
    public final void handleMessage(Message msg) {
        view.activity.startMenu(view.loader.width, view.loader.height);
        view.loader = null;
    }
}
