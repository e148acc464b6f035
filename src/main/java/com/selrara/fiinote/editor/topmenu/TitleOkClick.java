/*
 * Tapping the check button closes the title bar and saves the typed title.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;

final class TitleOkClick implements View.OnClickListener {
	final TitleBar owner;

	TitleOkClick(TitleBar titleBar) {
		this.owner = titleBar;
	}

	@Override
	public final void onClick(View v) {
		this.owner.hide(true);
	}
}
