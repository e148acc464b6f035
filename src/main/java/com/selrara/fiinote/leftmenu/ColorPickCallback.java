package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.commonviews.ScrollInterceptor;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.ThemeColors;

/**
 * Back from the colour picker of the page panel: the picked colour goes to the page (the grid
 * colour, or the background when which is -1), then the page panel comes back.
 */
final class ColorPickCallback implements ScrollInterceptor {
	final EditorSettingsMenu menu;
	final FiiNote editor;
	final int which;

	ColorPickCallback(GridColorClickListener parent) {
		this(parent.menu, parent.editor, ThemeColors.GRID_COLOR);
	}

	ColorPickCallback(EditorSettingsMenu menu, FiiNote editor, int which) {
		this.menu = menu;
		this.editor = editor;
		this.which = which;
	}

	@Override
	public final boolean intercept(View view, boolean flinging) {
		if (menu.colorPicker != null) {
			int color = menu.colorPicker.previewColor();
			if (which == -1) {
				NoteItem.setBgColor(editor, color);
				editor.showSelectedNote();
			} else
				NoteItem.setColor(editor, which, color);
			EditorSettingsMenu.clearColorPicker(menu);
			editor.editor.invalidate();
		}
		QuickLaunchPanel.openSkinMenu(editor, SettingsMenu.pageSettingsAction);
		return true;
	}
}
