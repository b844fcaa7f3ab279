/*
 * Dialog button handler that cancels the dialog, so any cancel listener set on that dialog also
 * runs.
 */
package app.game;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener
{
	final MenuView2 owner;

	DialogDismissListener( MenuView2 owner )
	{
		this.owner = owner;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		dialog.cancel();
	}
}
