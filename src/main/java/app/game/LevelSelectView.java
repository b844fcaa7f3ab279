/*
 * Hosts the level select surface and drives its LevelSelectThread from window and surface events.
 * Touches reach the thread through LevelSelectTouchListener, and the thread's messages come back
 * through LevelSelectHandler; both hold this view. actionPending is the flag they share so that
 * only one launch gets through until the screen is shown again. Gaining focus or a new surface
 * resets input and selection state and interrupts the thread to wake it, while losing either sets
 * surfaceReady to false.
 */
package app.game;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.pelredex.arrangeescape.MainMenuActivity;

/**
 * Surface view of the level selection screen; touch events are passed on to
 * its thread.
 */
public final class LevelSelectView extends SurfaceView implements SurfaceHolder.Callback {
    public LevelSelectThread thread;
    private View.OnTouchListener gameTouchListener = new LevelSelectTouchListener(this);
    Context context;
    public boolean actionPending = false;

    public LevelSelectView(Context context) {
        super(context);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        this.setOnTouchListener(gameTouchListener);
        this.thread = new LevelSelectThread(this, holder, context, new LevelSelectHandler(this));
        this.thread.started = false;
    }

    /* (non-Javadoc)
     * @see android.view.SurfaceView#onWindowFocusChanged(boolean)
     */
    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        this.thread.surfaceReady = hasWindowFocus;
        // Clears every touch flag so that a press or release left over from before focus was lost
        // is not read as a new tap.
        if (hasWindowFocus) {
            this.actionPending = false;
            this.thread.touch.clicked = false;
            this.thread.touch.pressed = false;
            this.thread.touch.released = false;
            this.thread.touch.down = false;
            this.thread.touch.dragging = false;
            this.thread.touch.framesDown = 0;
            this.thread.touch.pressEvent = false;
            this.thread.touch.releaseEvent = false;
            this.thread.progress.setUser(((MainMenuActivity) context).username);
            // Reselects the current level to refresh its data. If the thread's score rose
            // meanwhile and the index is below listLength, selection moves on to the next level.
            int completionsBefore = this.thread.score.score;
            this.thread.selectLevel(this.thread.currentLevelIndex);
            if (this.thread.score.score > completionsBefore
                    && this.thread.currentLevelIndex < this.thread.listLength) {
                this.thread.selectLevel(this.thread.currentLevelIndex + 1);
            }
            this.thread.selectedButton = -1;
            this.thread.frameCounter = 3;
            this.thread.interrupt();
        } else {
            this.thread.surfaceReady = false;
        }
    }

    /* (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.thread.setSize(width, height);

    }


    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // A new surface starts fully opaque with fadingOut set, no button selected and
        // actionPending cleared.
        thread.fadeAlpha = 255;
        thread.fadingOut = true;
        thread.surfaceReady = true;
        thread.selectedButton = -1;
        thread.frameCounter = 3;
        this.actionPending = false;
        // A Java thread can be started only once, so every later surface wakes the existing thread
        // with interrupt instead.
        if (!thread.started) {
            thread.started = true;
            System.out.println("Main Menu thread started");
            thread.start();
        } else {
            thread.interrupt();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        thread.surfaceReady = false;
    }
}
