/*
 * Passes every touch the game surface view receives to its render thread's handleTouch, whose
 * result reports whether the event was consumed.
 */
package app.game;

import android.view.MotionEvent;
import android.view.View;

final class GameTouchListener implements View.OnTouchListener {
    final GameSurfaceView view;

    GameTouchListener(GameSurfaceView view) {
        this.view = view;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return view.game.handleTouch(event);
    }
}
