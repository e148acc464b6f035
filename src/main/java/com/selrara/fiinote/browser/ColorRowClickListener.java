package com.selrara.fiinote.browser;

import android.view.View;
import android.widget.PopupWindow;

/**
 * A colour of the browser's colour row: the row closes, then the colour goes to the selected
 * pages; without one the full colour picker opens.
 */
final class ColorRowClickListener implements View.OnClickListener {
	final BrowserActivity activity;
	final PopupWindow popup;
	final PriorityClickListener priority;

	ColorRowClickListener(BrowserActivity activity, PopupWindow popup, PriorityClickListener priority) {
		this.activity = activity;
		this.popup = popup;
		this.priority = priority;
	}

	@Override
	public final void onClick(View v) {
		popup.dismiss();
		if (priority != null)
			priority.onClick(v);
		else
			activity.showColorPicker();
	}
}
