/*
 * Tapping the dim mask around the title field closes the bar and saves the typed title.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;

final class TitleMaskClick implements View.OnClickListener {
	final TitleBar owner;

	TitleMaskClick(TitleBar titleBar) {
		this.owner = titleBar;
	}

	@Override
	public final void onClick(View v) {
		this.owner.hide(true);
	}
}
