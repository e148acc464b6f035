/*
 * Forwards a tap on a grid cell to SmileMenu.insert, passing the cell's position, which indexes
 * SMILES.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;
import android.widget.AdapterView;

final class SmileClickListener implements AdapterView.OnItemClickListener {
	final SmileMenu menu;

	SmileClickListener(SmileMenu menu) {
		this.menu = menu;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		menu.insert(position);
	}
}
