/*
 * Tracks the text-box line-spacing bar: while the user drags, the label shows the matching
 * brushScaleLabels entry; on release the progress is stored for the editor and the settings menu
 * updates its template and save state.
 */
package com.selrara.fiinote.leftmenu;

import android.widget.SeekBar;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;

/**
 * Line spacing in text boxes: the progress indexes AppSettings.brushScaleLabels; kept when the bar is let go.
 */
final class TextboxLineSpacingSeekListener implements SeekBar.OnSeekBarChangeListener {
	TextboxLineSpacingSeekListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }

	final EditorSettingsMenu menu;
	final FiiNote editor;

	@Override
	public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// Changes made by code leave the label alone; progress indexes the array directly, so it
		// must stay below the array's length.
		if (fromUser)
			menu.textboxLineSpacingLabel.setText(editor.getString(R.string.prompt_textbox_line_spacing).replace("%s", AppSettings.brushScaleLabels[progress]));
	}

	@Override
	public final void onStartTrackingTouch(SeekBar bar) { }

	@Override
	public final void onStopTrackingTouch(SeekBar bar) {
		NoteItem.setTextboxLineSpacing(editor, bar.getProgress());
		menu.updateTemplateAndSaveState();
	}
}
