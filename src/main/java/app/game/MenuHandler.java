package app.game;

import android.os.Handler;
import android.os.Message;

final class MenuHandler extends Handler {
	final MenuView view;

	MenuHandler(MenuView view) {
		this.view = view;
	}

	@Override
	public final void handleMessage(Message msg) {
		// loading is done: drop the loader, stop the progress renderer and hand over to the menu
		view.loader = null;
		// The renderer is stopped before its reference is dropped. After this, both fields are
		// null.
		view.renderer.stopRendering();
		view.renderer = null;

		view.activity.onLoadingFinished();
		
	}
}
