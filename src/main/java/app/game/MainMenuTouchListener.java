/*
 * Passes each touch on the main menu surface to the menu thread's handleTouch and returns its
 * result as the consumed flag.
 */
package app.game;

import android.view.MotionEvent;
import android.view.View;

final class MainMenuTouchListener implements View.OnTouchListener {
    final MainMenuView view;

    MainMenuTouchListener(MainMenuView view) {
        this.view = view;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        return this.view.thread.handleTouch(event);
    }
}
