package com.selrara.fiinote.editor.core;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

/**
 * Click listener that selects the given row and column in the color palette
 * and refreshes the toolbar.
 */
final class ItemClickListener implements View.OnClickListener{
	final EditorTouchHandler owner;
	final int row, column;
	ItemClickListener(EditorTouchHandler owner,int row,int column) {
		this.owner = owner;
		this.row=row;
		this.column=column;
	}
	@Override
	public final void onClick(View v) {
		// The host must be a FiiNote. The toolbar is active only when a current item exists and is
		// selected.
		owner.host.getColorPalette().select(row, column);
		((FiiNote)owner.host).topMenuController.setActive(AppSettings.currentNote != null && AppSettings.currentNote.isSelected());
		((FiiNote)owner.host).topMenuController.menuGroup.invalidate();
	}
}
