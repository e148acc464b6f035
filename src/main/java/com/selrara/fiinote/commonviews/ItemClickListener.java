/*
 * Handles a tap on a menu row's text by reporting the row position to the host's listener.
 */
package com.selrara.fiinote.commonviews;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {
	final PopupMenuAdapter adapter;
	final int position;

	ItemClickListener(PopupMenuAdapter ownepopupmenuadapter, int position) {
		adapter = ownepopupmenuadapter;
		this.position = position;
	}

	@Override
	public final void onClick(View v) {

		// The menu closes only when there is no listener or the listener returns true, so a
		// listener can return false to keep it open.
		if (adapter.host.listener == null ? true : adapter.host.listener.onItemClick(position)) {
			adapter.host.dismiss();
		}
	}
}
