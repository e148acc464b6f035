/*
 * Drives the left-margin seek bar of EditorSettingsMenu. While the bar is dragged only the label
 * changes. On release the margin is stored, the font size is applied again for the current zoom
 * level, and the template state is saved.
 */
package com.selrara.fiinote.leftmenu;

import android.widget.SeekBar;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;

/**
 * Left margin: progress p is p*10 margin units; kept when the bar is let go.
 */
final class LeftMarginSeekListener implements SeekBar.OnSeekBarChangeListener {
	LeftMarginSeekListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }

	final EditorSettingsMenu menu;
	final FiiNote editor;

	@Override
	public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// Only user drags change the label, and the label is scaled by density. For example,
		// progress 3 at density 2.0 shows 3*10*2 = 60, while the stored margin is 30.
		if (fromUser)
			menu.marginLeftLabel.setText(editor.getString(R.string.prompt_margin_left).replace("%s", "" + (int) (progress * 10 * AppSettings.density)));
	}

	@Override
	public final void onStartTrackingTouch(SeekBar bar) { }

	@Override
	public final void onStopTrackingTouch(SeekBar bar) {
		NoteItem.setLeftMargin(editor, bar.getProgress() * 10);
		editor.applyFontSize(AppSettings.currentNote.getZoom(editor.fontLevel));
		menu.updateTemplateAndSaveState();
	}
}
