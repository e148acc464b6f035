package com.selrara.fiinote.widgets;

/**
 * What the autosave of an editor (ClipboardManager2) asks of the screen it saves for.
 */
public interface KeyboardCallback {
	void onSaveRequested();

	boolean isSaveable(boolean force);

	boolean saveNote(boolean saveAdvanced, boolean resetChanged);

	void setAutoSave(boolean enabled);

	boolean isPendingSave();
}
