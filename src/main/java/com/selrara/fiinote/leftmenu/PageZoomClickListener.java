/*
 * Toggles whether the page's text zoom is fixed. The check box's flipped state is stored in the
 * page settings, the zoom seek bar is disabled while fixed, and the template state is saved.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * Locks or frees the page's text zoom.
 */
final class PageZoomClickListener implements View.OnClickListener {
	PageZoomClickListener(EditorSettingsMenu menu) { this.menu = menu; }

	final EditorSettingsMenu menu;

	@Override
	public final void onClick(View v) {
		boolean fixed = !menu.pageZoomCheck.isChecked();
		menu.pageZoomCheck.setChecked(fixed);
		NoteItem.setZoomFixed(menu.editor, fixed);
		ViewUtils.setEnabled(menu.zoomSeekBar, !fixed);
		menu.updateTemplateAndSaveState();
	}
}
