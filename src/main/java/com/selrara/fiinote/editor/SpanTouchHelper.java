package com.selrara.fiinote.editor;

import com.selrara.fiinote.storage.StoragePaths;

import java.io.File;

/**
 * The voice memo of a page: reload picks the file the next memo goes to, apply starts recording it
 * in the editor's voice memo bar.
 */
public final class SpanTouchHelper {
	final FiiNote note;
	File memo;

	SpanTouchHelper(FiiNote note) {
		this.note = note;
	}

	public final void reload() {
		memo = new File(StoragePaths.getTempPath() + "voice/memo_" + System.currentTimeMillis() + ".m4a");
	}

	public final void apply() {
		if (memo == null)
			reload();
		note.autoSaver.start(memo);
	}

	public final boolean isShowing() {
		return note.autoSaver != null && note.autoSaver.isShowing();
	}

	public final void hide() {
		if (note.autoSaver != null)
			note.autoSaver.setActive(false);
	}

	/**
	 * Back from the background: the paused recording goes on, a finished one is forgotten.
	 */
	public final void reset() {
		if (note.autoSaver == null)
			return;
		if (note.autoSaver.isEditing())
			note.autoSaver.setActive(true);
		else
			memo = null;
	}
}
