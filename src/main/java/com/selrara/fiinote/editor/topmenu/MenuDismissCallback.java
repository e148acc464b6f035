/*
 * Dropdown listener that passes every clicked position to the owner's onMenuItemSelected and
 * always reports the click handled; closing the dropdown does nothing.
 */
package com.selrara.fiinote.editor.topmenu;

import com.selrara.fiinote.commonviews.DropdownListener;

final class MenuDismissCallback implements DropdownListener {
	final TopMenuController owner;

	MenuDismissCallback(TopMenuController topMenuController) {
		this.owner = topMenuController;
	}

	@Override
	public final void onDismiss() {
	}

	@Override
	public final boolean onItemClick(int which) {
		this.owner.onMenuItemSelected(which);
		return true;
	}
}
