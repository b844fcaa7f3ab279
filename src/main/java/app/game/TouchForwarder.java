package app.game;

import android.view.MotionEvent;
import android.view.View;

/**
 * Simple touch listener that forwards raw touch events from the
 * {@link GameView} to its renderer.
 */
final class TouchForwarder implements View.OnTouchListener {

    /**
     * The owner from which touch events are forwarded.
     */
    final GameView host;

    TouchForwarder(GameView host) {
        this.host = host;
    }

    /**
     * Passes all touch events to the renderer for processing.
     *
     * @param v the view that received the touch event
     * @param event the {@link MotionEvent} describing the touch
     * @return the result returned by the renderer's touch handler
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // The renderer's result is returned unchanged. Returning true consumes the event and keeps
        // the rest of the gesture coming to this listener.
        return host.renderer.handleTouch(event);
    }
}
