package com.selrara.fiinote.editor;

import com.selrara.fiinote.storage.AppSettings;

/**
 * Find-in-page state of the editor and the flush of the open page to storage.
 */
public final class DocumentController {
	final FiiNote note;
	String query;
	boolean showing;

	DocumentController(FiiNote note) {
		this.note = note;
	}

	public final boolean isShowing() {
		return showing;
	}

	public final void hide() {
		stopSearch();
		showing = false;
	}

	public final boolean isSearching() {
		return query != null;
	}

	public final void stopSearch() {
		query = null;
		note.editor.invalidate();
	}

	/**
	 * Before scroll/zoom mode: the page is written and the find bar closed.
	 */
	public final void prepare() {
		flush();
		hide();
	}

	/**
	 * Writes the open page when it has unsaved changes; the widgets and pinned notes then show it
	 * anew on the editor's pause.
	 */
	public final void flush() {
		if (AppSettings.currentNote != null && AppSettings.currentNote.isModified(false))
			AppSettings.pageChanged |= AppSettings.currentNote.save(note, false, true, true);
	}
}
