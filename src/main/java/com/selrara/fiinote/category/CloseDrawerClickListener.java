package com.selrara.fiinote.category;

import android.view.View;

/**
 * A tap beside the drawer closes it.
 */
final class CloseDrawerClickListener implements View.OnClickListener {
	final CategoryBrowser owner;

	CloseDrawerClickListener(CategoryBrowser owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		owner.hide(true);
	}
}
