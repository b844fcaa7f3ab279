/*
 * When a dialog is cancelled, sets the owning view's thread selectedIndex back to -1.
 */
package app.game;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
	final MenuView2 owner;

	DialogCancelListener( MenuView2 owner )
	{
		this.owner = owner;
	}

	@Override
	public final void onCancel( DialogInterface dialog )
	{
		owner.thread.selectedIndex = -1;
	}
}
