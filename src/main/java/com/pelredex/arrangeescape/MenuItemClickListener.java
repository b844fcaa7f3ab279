/*
 * List click listener that passes the clicked position to selectMenuItem, ignoring the view and
 * row id.
 */
package com.pelredex.arrangeescape;

import android.view.View;
import android.widget.AdapterView;

final class MenuItemClickListener implements android.widget.AdapterView.OnItemClickListener {
	final MainMenuActivity mainMenu;

	MenuItemClickListener(MainMenuActivity activity) {
		this.mainMenu = activity;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		this.mainMenu.selectMenuItem(position);
	}
}
