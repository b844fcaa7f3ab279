/*
 * Hosts the main menu surface and keeps its MenuRenderThread in step with the window. Focus and
 * surface callbacks set the thread's visible flag. Regaining focus or a recreated surface
 * interrupts the thread to wake it. The thread is started only on the first surfaceCreated, and
 * size changes go to setSize.
 */
package app.game;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public final class MainMenuView extends SurfaceView implements SurfaceHolder.Callback {
    public MenuRenderThread thread;
    private View.OnTouchListener gameTouchListener = new MainMenuTouchListener(this);
    Context context;

    public MainMenuView(Context context) {
        super(context);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        this.setOnTouchListener(gameTouchListener);
        this.thread = new MenuRenderThread(this, holder, context, new MainMenuHandler(this));
        this.thread.started = false;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        thread.visible = hasWindowFocus;
        if (hasWindowFocus) {
            thread.visible = true;
            thread.interrupt();
        } else {
            thread.visible = false;
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.thread.setSize(width, height);
    }


    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // A new surface restarts the menu at alpha 255 with fadingOut set and no item selected.
        thread.alpha = 255;
        thread.fadingOut = true;
        thread.selectedIndex = -1;
        thread.visible = true;
        if (!thread.started) {
            thread.started = true;
            thread.start();
        } else {
            thread.interrupt();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {  
        this.thread.visible = false;
    }
}
