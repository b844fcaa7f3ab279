package app.game;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * {@link SurfaceView} hosting the actual gameplay surface.
 *
 * <p>Bridges the Android view system with the game's render loop
 * ({@link RenderThread}).  Forwards touch events to the renderer,
 * manages the surface lifecycle, and starts the render thread
 * when the surface becomes available.
 */
public final class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * The game renderer driven by this view.
     */
    public RenderThread game;
    
    Context context;
	
	private View.OnTouchListener touchforwarder = new GameTouchListener(this);
	
    public GameSurfaceView(Context context) {
        super(context);
		
		final SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		setOnTouchListener(touchforwarder);
		
		// The handler belongs to the constructing thread, so its messages are handled there.
		game = new RenderThread(this, holder, context, new GameSurfaceHandler(this));
		game.context = context;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        //record the focus state; wake the renderer (via interrupt)
        //when the view regains focus
        game.surfaceReady = hasWindowFocus;

        // Regaining focus interrupts the render thread to wake it. Losing focus sets pauseRequested
        // instead.
        if (hasWindowFocus == true) {
			game.interrupt();
		} else {
			game.pauseRequested = true;
		}
    }
    
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Every size change, not just the first, is passed to the renderer.
		game.setViewSize(width, height);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        //activates the thread for the view on first creation
        if (game.surfaceReady == false) {
		    // Thread.start may run only once per thread. It is called only while startPending is true,
		    // and the flag is cleared straight after, so a later surfaceCreated cannot start it
		    // again.
		    game.surfaceReady = true;
		    if (game.startPending) game.start();
		    game.startPending = false;
		}
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {}

    @Override
    protected final void onDetachedFromWindow() {
        // The window has closed (Back): both threads sleep until interrupted, so flag and wake them.
        super.onDetachedFromWindow();
        game.stopped = true;
        game.interrupt();
        game.records.stopped = true;
        game.records.interrupt();
    }
}
