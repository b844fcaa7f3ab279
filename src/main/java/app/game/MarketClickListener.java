/*
 * Positive-button handler that asks the hosting MainMenuActivity to open the market page for the
 * main level pack, then closes the dialog.
 */
package app.game;

import android.content.DialogInterface;

import com.pelredex.arrangeescape.MainMenuActivity;

final class MarketClickListener implements DialogInterface.OnClickListener
{
	final MenuHandler2 parent;

	MarketClickListener( MenuHandler2 parent )
	{
		this.parent = parent;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		((MainMenuActivity) parent.menuView.context)
			.goToMarket( "com.pelredex.arrangeescape.levels.mainpack" );
		// Cancelling rather than dismissing also fires the dialog's cancel listener.
		dialog.cancel();
	}
}
