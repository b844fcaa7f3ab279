package app.game;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelredex.arrangeescape.MainMenuActivity;

/**
 * Minimal surface view that waits for the first surface size
 * and then starts the main menu with it.
 */
public final class MenuSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    MainMenuActivity activity;
    SizeWaitThread loader;
    boolean ready = false;
    
    public MenuSurfaceView(MainMenuActivity context) {
        super(context);
		
        activity = context;
		
		//set up SurfaceView callbacks
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		
        // The thread is started at once and waits until surfaceChanged supplies the first size.
        loader = new SizeWaitThread(this, new MenuStartHandler(this));

        loader.start();
    }
    
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Only the first reported size is used; later size changes are ignored.
		if (ready == false) {
			// height is assigned before width because the loader waits only on width. Reversing
			// the order could start the menu with height -1.
			loader.height = height;
			loader.width  = width;
		}

		ready = true;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {}
}
