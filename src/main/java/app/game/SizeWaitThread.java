/*
 * Waits in the background for the menu surface's first reported size, then signals its handler
 * once so the menu can start with that size.
 */
package app.game;

import android.os.Handler;

final class SizeWaitThread extends Thread {
    final MenuSurfaceView view;

    /**
     * surfaceChanged writes height before width, and width is volatile, so once the loop sees the
     * width the height is set too.
     */
    volatile int width  = -1, height = -1;
    Handler handler;

    SizeWaitThread(MenuSurfaceView view, Handler handler) {
        this.view = view;
        this.handler = handler;
    }

    /**
     * Checks every 10 ms until width leaves -1, then signals once and ends.
     */
    @Override
    public final void run() {
        while (width == -1) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        handler.sendEmptyMessage(0);
    }
}
