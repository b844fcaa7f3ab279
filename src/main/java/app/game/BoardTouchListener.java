/*
 * Forwards each touch on the board view to its current render thread, which records it and
 * consumes it.
 */
package app.game;

import android.view.MotionEvent;
import android.view.View;

final class BoardTouchListener implements View.OnTouchListener {
	final BoardView view;

	BoardTouchListener(BoardView view) {
		this.view = view;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		return view.thread.handleTouch(event);
	}
}
