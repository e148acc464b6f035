package com.selrara.fiinote.leftmenu;

import android.view.View;

/**
 * A tag in the search panel fills the search field with it.
 */
final class TagClickListener implements View.OnClickListener {
	final SearchPanel panel;
	final String label;

	TagClickListener(SearchPanel panel, String label) {
		this.panel = panel;
		this.label = label;
	}

	@Override
	public final void onClick(View v) {
		panel.input.setText(label);
		panel.input.setSelection(label.length());
	}
}
