package com.selrara.fiinote.browser;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on a row opens the page or folder, or toggles it in select mode.
 */
final class PageClickListener implements AdapterView.OnItemClickListener {
	final BrowserActivity activity;

	PageClickListener(BrowserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		activity.onRowClick(position);
	}
}
