/*
 * Adapts FiiKeyboard to KeyboardCallback. Save queries and saves go to AppSettings.currentNote, a
 * save request resets the editor's table editor when one exists, and two callbacks map directly to
 * the keyboard's ready and autoShow fields.
 */
package com.selrara.fiinote.wxapi;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.widgets.KeyboardCallback;

final class KeyboardListenerAdapter implements KeyboardCallback {
	final FiiKeyboard keyboard;

	KeyboardListenerAdapter(FiiKeyboard keyboard) {
		this.keyboard=keyboard;
	}

	@Override
	public final void onSaveRequested() {
		if (keyboard.editor.tableEditor!=null)
			keyboard.editor.tableEditor.reset();
	}

	@Override
	public final boolean isSaveable(boolean onRight) {
		NoteItem n=AppSettings.currentNote;
		// With no current note, nothing is reported as saveable.
		return n!=null?n.isModified(onRight):false;
	}

	@Override
	public final boolean saveNote(boolean onRight, boolean multipleWindows) {
		NoteItem n=AppSettings.currentNote;
		// With no current note, the save counts as successful.
		return n!=null?n.save(keyboard, onRight, multipleWindows, true):true;
	}

	@Override
	public final void setAutoSave(boolean visible) {
		keyboard.ready=visible;
	}

	@Override
	public final boolean isPendingSave() {
		return keyboard.autoShow;
	}
}
