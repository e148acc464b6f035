package com.selrara.fiinote.leftmenu;

import android.widget.SeekBar;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;

/**
 * Text zoom of the page: the label follows the bar, the zoom is kept when the bar is let go.
 */
final class ZoomSeekListener implements SeekBar.OnSeekBarChangeListener {
	ZoomSeekListener(EditorSettingsMenu menu, FiiNote editor) { this.menu = menu; this.editor = editor; }

	final EditorSettingsMenu menu;
	final FiiNote editor;

	@Override
	public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		if (fromUser)
			menu.pageZoomCheck.setText(editor.getString(R.string.text_size) + ": " + EditorSettingsMenu.progressToZoom(progress) + "%");
	}

	@Override
	public final void onStartTrackingTouch(SeekBar bar) { }

	@Override
	public final void onStopTrackingTouch(SeekBar bar) {
		editor.setZoom(EditorSettingsMenu.progressToZoom(bar.getProgress()));
		menu.updateTemplateAndSaveState();
	}
}
