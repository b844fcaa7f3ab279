/*
 * Passes every touch on the menu view to its thread's onTouchEvent and returns that result as the
 * consumed flag.
 */
package app.game;

import android.view.MotionEvent;
import android.view.View;

final class MenuTouchListener implements View.OnTouchListener
{
	final MenuView2 owner;

	MenuTouchListener( MenuView2 owner )
	{
		this.owner = owner;
	}

	@Override
	public final boolean onTouch( View v, MotionEvent event )
	{
		return owner.thread.onTouchEvent( event );
	}
}
