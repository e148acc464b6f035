/*
 * Starts the file picker for a background picture. When the result comes back, setPicture copies
 * the picture beside the page, records its path on the page and shows the page again.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;

/**
 * Picks the page's background picture (request 17, back through LeftMenuState.handleResult).
 */
final class BgImageClickListener implements View.OnClickListener {
	BgImageClickListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }
	final EditorSettingsMenu menu;
	final FiiNote editor;
	@Override
	public final void onClick(View v) {
		// Request code 17 tells the result handler which picker answered, and the pattern limits
		// the pick to image files.
		AttachmentPicker.pickFiles(editor, 17, "*.jpg;*.png;*.gif;*.bmp", true, null, null);
	}

	/** The picture is copied into the page's folder, so it goes along with the page. */
	static void setPicture(FiiNote editor, File picked) {
		// With no open page there is nothing to attach the picture to.
		if (AppSettings.currentNote == null)
			return;
		// The copy is named "bg_" plus the picked name, so photo.jpg becomes bg_photo.jpg in the
		// page's folder.
		File dest = new File(AppSettings.currentNote.getDir(), "bg_" + picked.getName());
		// If the copy fails, nothing about the page is changed.
		if (!ViewUtils.copyFiles(picked, dest, true, null))
			return;
		NoteItem.setBgImage(editor, dest.getPath());
		editor.showSelectedNote();
		// The page panel is rebuilt only while it is the layout on screen.
		if (editor.pageScrollFrame.getLayoutId() == R.layout.nest_menu_skin_layout)
			new EditorSettingsMenu(editor);
	}
}
