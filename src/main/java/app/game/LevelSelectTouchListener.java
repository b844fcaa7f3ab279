/*
 * Sends every touch on the level select surface to its thread, and that thread's return value
 * tells Android whether the event was consumed.
 */
package app.game;

import android.view.MotionEvent;
import android.view.View;

final class LevelSelectTouchListener implements View.OnTouchListener {
    final LevelSelectView view;

    LevelSelectTouchListener(LevelSelectView view) {
        this.view = view;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        return this.view.thread.onTouchEvent(event);
    }
}
