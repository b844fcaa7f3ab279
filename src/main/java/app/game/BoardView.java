/*
 * Hosts the board surface and ties its lifecycle to a BoardThread: a size change triggers layout,
 * creation starts or resumes drawing, destruction ends the loop, and window focus idles or wakes
 * it. Touches reach the thread through a listener, and results come back through a BoardHandler.
 */
package app.game;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class BoardView extends SurfaceView implements SurfaceHolder.Callback {

	private OnTouchListener touchListener = new BoardTouchListener(this);

	public BoardThread thread;

	Context context;

	public BoardView(Context context) {
		super(context);

		SurfaceHolder surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);

		setOnTouchListener(touchListener);

		thread = new BoardThread(this, surfaceHolder, context, new BoardHandler(this));
	}

	@Override
	public final void onWindowFocusChanged(boolean hasWindowFocus) {
        thread.drawing = hasWindowFocus;
        // The interrupt wakes the idle sleep; losing focus only clears drawing, so the loop idles
        // on its next pass.
        if (hasWindowFocus) {
        	thread.interrupt();
        } else {
        	thread.pauseRequested = true;
        }
    }

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		thread.setSize(width, height);
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		// A thread stopped with the last surface cannot start again: a new one takes its place and
		// its button to place.
		if (thread.stopped) {
			int selectedButton = thread.selectedButton;
			thread = new BoardThread(this, holder, context, new BoardHandler(this));
			thread.selectedButton = selectedButton;
		}
		thread.drawing = true;
		if (!thread.ready) {
			thread.start();
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		thread.stopped = true;

		thread.interrupt();
	}
}
