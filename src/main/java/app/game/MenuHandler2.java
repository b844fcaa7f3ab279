/*
 * Turns numeric messages into UI actions on the looper it was created on. Message 100 forwards the
 * thread's current selection to the activity. Messages 106 and 107 show dialogs explaining why a
 * pack is locked. Both dialogs use the view's shared dismiss and cancel listeners, so closing them
 * resets selectedIndex to -1. Any other message code is ignored.
 */
package app.game;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.pelredex.arrangeescape.MainMenuActivity;

final class MenuHandler2 extends Handler
{
	final MenuView2 menuView;

	MenuHandler2( MenuView2 menuView )
	{
		// The no-argument Handler constructor binds to the looper of the constructing thread.
		super();
		this.menuView = menuView;
	}

	@Override
	public final void handleMessage( Message m )
	{
		AlertDialog.Builder alertDialog;
		switch ( m.what )
		{
		case 100:
			((MainMenuActivity) menuView.context)
				.handleMenuSelection( 1, menuView.thread.selectedIndex, 1 );
			break;
		case 106:
			alertDialog = new AlertDialog.Builder( menuView.context );
			alertDialog.setTitle( "Arrange Escape" );
			// Reads packNames[selectedIndex - 1], so selectedIndex must be at least 1 when 106 or
			// 107 arrives; for selectedIndex 2 the message names packNames[1].
			alertDialog.setMessage( String.format( "You need to purchase all the levels"
				+ " from the market and complete 3 levels on the %s pack to unlock this "
				+ "pack.", menuView.thread.packNames[menuView.thread.selectedIndex - 1] ));
			// The market button also cancels the dialog after launching the store.
			alertDialog.setPositiveButton( "Go To Market", new MarketClickListener( this ) );
			alertDialog.setNegativeButton( "Cancel", menuView.dismissListener );
			alertDialog.setOnCancelListener( menuView.cancelListener );
			alertDialog.show();
			break;
		case 107:
			alertDialog = new AlertDialog.Builder( menuView.context );
			alertDialog.setTitle( "Arrange Escape" );
			alertDialog.setMessage( String.format( "You need to complete 3"
				+ " levels on the %s pack to unlock this pack.",
				menuView.thread.packNames[menuView.thread.selectedIndex - 1] ));
			alertDialog.setPositiveButton( "Ok", menuView.dismissListener );
			alertDialog.setOnCancelListener( menuView.cancelListener );
			alertDialog.show();
			break;
		default:
			break;
		}
	}
}
