package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;

/**
 * The page font: with one set it goes back to the default; without, a font file is picked
 * (request 18, back through LeftMenuState.handleResult).
 */
final class FontClickListener implements View.OnClickListener {
	FontClickListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }
	final EditorSettingsMenu menu;
	final FiiNote editor;
	@Override
	public final void onClick(View v) {
		if (AppSettings.currentNote.getFontName() != null) {
			NoteItem.setFont(editor, null);
			editor.applyTypeface(null);
			menu.fontIcon.setSelected(false);
			menu.updateTemplateAndSaveState();
		} else {
			AttachmentPicker.pickFiles(editor, 18, "*.ttf;*.otf;*.ttc", true, null, null);
		}
	}

	/** The font file goes into the fonts folder, where AppSettings.loadTypeface finds it by name. */
	static void setFont(FiiNote editor, File picked) {
		File dir = new File(StoragePaths.getFontsPath());
		dir.mkdirs();
		if (!ViewUtils.copyFiles(picked, new File(dir, picked.getName()), true, null))
			return;
		NoteItem.setFont(editor, picked.getName());
		editor.applyTypeface(AppSettings.loadTypeface(picked.getName()));
		if (editor.pageScrollFrame.getLayoutId() == R.layout.nest_menu_skin_layout)
			new EditorSettingsMenu(editor);
	}
}
