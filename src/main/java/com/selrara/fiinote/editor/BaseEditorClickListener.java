/*
 * Click handler that closes the base screen's top menu and then cancels the editor's pending input
 * handling.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class BaseEditorClickListener implements View.OnClickListener {
    final FiiNoteBase base;
    BaseEditorClickListener(FiiNoteBase base) {
        this.base = base;
    }
	@Override
	public final void onClick(View v) {
		base.topMenu.hide();
		base.editor.inputHandler.cancel();
	}
}
