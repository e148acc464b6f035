/*
 * Click handler that closes the base screen's top menu and then pastes through its clipboard
 * controller.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class BaseToolbarClickListener implements View.OnClickListener {
    final FiiNoteBase base;
    BaseToolbarClickListener(FiiNoteBase base) {
        this.base = base;
    }
	@Override
	public final void onClick(View v) {
		base.topMenu.hide();
		base.clipboardController.paste();
	}
}
