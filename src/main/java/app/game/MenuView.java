/*
 * Shows a loading screen: the first surfaceChanged hands the surface size to an ImagePreloader and
 * a ProgressRenderer, starts both threads and records the size on the activity. When loading ends,
 * MenuHandler drops both and tells the activity.
 */
package app.game;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelredex.arrangeescape.MainMenuActivity;

public final class MenuView extends SurfaceView implements SurfaceHolder.Callback {
	ImagePreloader loader;

	ProgressRenderer renderer;
	
	MainMenuActivity activity;

	boolean ready = false;
	public MenuView(MainMenuActivity activityView) {
		super(activityView);
		
		activity = activityView;
		
		SurfaceHolder loaderHolder = getHolder();
		loaderHolder.addCallback(this);
		
		loader = new ImagePreloader(this, new MenuHandler(this), activity);
		
		renderer = new ProgressRenderer(this, loaderHolder, loader, activity);
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		// ready blocks a second start, which would throw for threads that are already started.
		if (!ready) {
			loader.height = height;
			loader.width = width;
			
			renderer.setup(width, height, activity);
			loader.start();
			renderer.start();
			
			activity.surfaceWidth = width;
			activity.surfaceHeight = height;
			
			
		}
		ready = true;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {

	}
}
