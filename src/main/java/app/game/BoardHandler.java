/*
 * Handles any message from the board thread by ending the owning activity with the thread's
 * selected button and last hovered cell.
 */
package app.game;

import android.os.Handler;
import android.os.Message;

import com.pelredex.arrangeescape.PreViewActivity;

final class BoardHandler extends Handler {
	final BoardView view;

	BoardHandler(BoardView v) {
		view = v;
	}

	@Override
	public final void handleMessage(Message msg) {
		PreViewActivity activity = (PreViewActivity) view.context;

		activity.finishWithResult(view.thread.selectedButton, view.thread.hoverButton);
	}
}
