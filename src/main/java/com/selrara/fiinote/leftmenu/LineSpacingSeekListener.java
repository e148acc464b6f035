/*
 * Drives the line-spacing seek bar. While it is dragged, the progress indexes
 * AppSettings.brushScaleLabels for the label. On release the step is stored, the spacing is
 * applied to both the editor and the table edit box, the editor redraws, and the template state is
 * saved.
 */
package com.selrara.fiinote.leftmenu;

import android.widget.SeekBar;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;

/**
 * Line spacing of the page text: the progress indexes AppSettings.brushScaleLabels; kept when the bar is let go.
 */
final class LineSpacingSeekListener implements SeekBar.OnSeekBarChangeListener {
	LineSpacingSeekListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }

	final EditorSettingsMenu menu;
	final FiiNote editor;

	@Override
	public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		if (fromUser)
			menu.lineSpacingLabel.setText(editor.getString(R.string.prompt_line_spacing).replace("%s", AppSettings.brushScaleLabels[progress]));
	}

	@Override
	public final void onStartTrackingTouch(SeekBar bar) { }

	@Override
	public final void onStopTrackingTouch(SeekBar bar) {
		NoteItem.setLineSpacing(editor, bar.getProgress());
		// The multiplier is looked up in AppSettings.brushScales at the current note's style
		// index, read after NoteItem.setLineSpacing has run. The table's edit box on the next line
		// gets the same value as the main editor.
		editor.editor.setLineSpacing(0.0F, AppSettings.brushScales[AppSettings.currentNote.getStyleIndex()]);
		editor.editor.tableEditor.editBox.setLineSpacing(0.0F, AppSettings.brushScales[AppSettings.currentNote.getStyleIndex()]);
		editor.editor.redraw();
		menu.updateTemplateAndSaveState();
	}
}
