package com.selrara.fiinote.editor.core;

/**
 * Told which recognition language was picked from the language menu.
 */
public interface EditorStateHolder {
	void onLanguageSelected(String code);
}
