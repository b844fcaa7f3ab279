/*
 * Hosts the level-pack menu surface and owns a LevelPackThread. The view shares its dialog
 * listeners and a MenuHandler2 with the thread, and maps surface and focus callbacks onto the
 * thread's fields. Surface creation resets the fade and selection and sets pendingAction to 3. It
 * then either starts the thread or interrupts it. Gaining window focus sets the same readiness
 * flag and pendingAction. Touches go straight to the thread.
 */
package app.game;

import android.content.Context;
import android.content.DialogInterface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public final class MenuView2 extends SurfaceView 
	implements SurfaceHolder.Callback
{
	private View.OnTouchListener touchListener = 
		new MenuTouchListener( this );

	DialogInterface.OnClickListener dismissListener = new DialogDismissListener( this );
	
	DialogInterface.OnCancelListener cancelListener = new DialogCancelListener( this );
	
	public LevelPackThread thread;
	Context context;
	
	public MenuView2( Context context )
	{
		super( context );
		SurfaceHolder holder = getHolder();
		holder.addCallback( this );
		
		setOnTouchListener( touchListener );
		// The handler is built here, so its messages run on the thread constructing this view.
		thread = new LevelPackThread( this, holder, context, new MenuHandler2( this ) );
		thread.started = false;
	}

	@Override
	public final void onWindowFocusChanged( boolean hasWindowFocus )
	{
		thread.surfaceReady = hasWindowFocus;
		if ( hasWindowFocus )
		{
			thread.surfaceReady = true;
			thread.pendingAction = 3;
			// interrupt() breaks the thread out of any sleep or wait so it can see the new
			// pendingAction.
			thread.interrupt();
		}
		else
		{
			thread.surfaceReady = false;
		}
	}

	@Override
	public final void surfaceChanged( SurfaceHolder holder, int format, 
		int width, int height )
	{
		thread.setSurfaceSize( width, height );
	}

	@Override
	public final void surfaceCreated( SurfaceHolder holder )
	{
		
		// Each new surface restarts fully opaque, fading out, with no selection.
		thread.fadeAlpha = 255; 
		thread.fadingOut = true;
		thread.surfaceReady = true;
		thread.selectedIndex = -1;
		thread.pendingAction = 3;
		// Thread.start may be called only once, so later surfaces interrupt the thread instead.
		if ( !thread.started )
		{
			thread.started = true;
			System.out.println( "Main Menu thread started" );
			thread.start();
		}
		else
		{
			thread.interrupt();
		}
	}

	@Override
	public final void surfaceDestroyed( SurfaceHolder holder )
	{
		// Only marks the surface not ready; the thread itself is left running.
		thread.surfaceReady = false;
	}
}
