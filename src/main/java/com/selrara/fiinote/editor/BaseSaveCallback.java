/*
 * Implements the keyboard save callbacks against AppSettings.currentNote, so a null current note
 * always means there is nothing to save.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.sync.DataFlusher;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.widgets.KeyboardCallback;

final class BaseSaveCallback implements KeyboardCallback {
    final FiiNoteBase base;
    BaseSaveCallback(FiiNoteBase base) {
        this.base = base;
    }
	@Override
	public final void onSaveRequested() {
		// Runs onPreInit only when the current note reports changes. The floating bar refreshes
		// whenever the base is a FiiNote that has one, whether or not anything was saved.
		if (isSaveable(false))
			if (AppSettings.currentNote.isModified(false))
				base.onPreInit();
		if (base instanceof FiiNote && ((FiiNote) base).floatingBar != null)
			((FiiNote) base).floatingBar.refresh();
	}

	@Override
	public final boolean isSaveable(boolean force) {
		NoteItem ni = AppSettings.currentNote;
		if (ni != null)
			return ni.isModified(force);
		return false;
	}

	@Override
	public final boolean saveNote(boolean saveAdvanced, boolean resetChanged) {
		NoteItem ni = AppSettings.currentNote;
		if (ni != null) {
			// The modified state is read before saving, so a flush happens only when a dirty note
			// saved successfully and a DataFlusher exists. No current note counts as success.
			boolean r0 = ni.isModified(false);
			boolean r = ni.save(base, saveAdvanced, resetChanged, true);
			if (r0 && r && DataFlusher.instance != null)
				DataFlusher.flush();
			return r;
		}
		return true;
	}

	@Override
	public final void setAutoSave(boolean enabled) {
		// The auto-save flag maps straight onto the base's readOnly field, and isPendingSave reads
		// autoHide.
		base.readOnly = enabled;
	}

	@Override
	public final boolean isPendingSave() {
		return base.autoHide;
	}
}
