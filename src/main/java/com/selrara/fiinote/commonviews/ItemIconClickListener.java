/*
 * Handles a tap on the small icon beside an action row by mapping the row to a code past the end
 * of the items. The row equal to index1 reports items.length, index2 reports items.length + 1, and
 * so on up to index6, which reports items.length + 5.
 */
package com.selrara.fiinote.commonviews;

import android.view.View;

final class ItemIconClickListener implements View.OnClickListener {
	final PopupMenuAdapter adapter;
	final int position;

	ItemIconClickListener(PopupMenuAdapter ownepopupmenuadapter, int position) {
		adapter = ownepopupmenuadapter;
		this.position = position;
	}

	@Override
	public final void onClick(View v) {
		if (adapter.host.listener == null) {
			// no listener set, just close the menu
		} else if (position == adapter.index1) {
			adapter.host.listener.onItemClick(adapter.items.length);
		} else if (position == adapter.index2) {
			adapter.host.listener.onItemClick(adapter.items.length + 1);
		} else if (position == adapter.index3) {
			adapter.host.listener.onItemClick(adapter.items.length + 2);
		} else if (position == adapter.index4) {
			adapter.host.listener.onItemClick(adapter.items.length + 3);
		} else if (position == adapter.index5) {
			adapter.host.listener.onItemClick(adapter.items.length + 4);
		}else if (position == adapter.index6) {
			adapter.host.listener.onItemClick(adapter.items.length + 5);
		}
		// A row that matches no index, such as row 0 when it is shown only because of showExtras,
		// sends no callback. The menu is dismissed in every case. For example, with 5 items and
		// index1 = 2, tapping row 2's icon reports 5.
		adapter.host.dismiss();
	}
}
