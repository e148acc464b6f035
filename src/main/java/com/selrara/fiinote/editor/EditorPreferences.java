package com.selrara.fiinote.editor;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.wxapi.EditorHost;

/**
 * The editor state kept across a pause: input mode, selection and scroll of the host's editor.
 * pause writes it, resume puts it back, clear forgets it.
 */
public final class EditorPreferences {
	final EditorHost host;
	private SharedPreferences prefs;
	int mode = -1;
	int selStart = -1;
	int selEnd = -1;
	int scrollY;

	public EditorPreferences(EditorHost host) {
		this.host = host;
	}

	public final void init() {
		prefs = ((Context) host).getSharedPreferences("editor_state_" + host.getClass().getSimpleName(), Context.MODE_PRIVATE);
		mode = prefs.getInt("mode", -1);
		selStart = prefs.getInt("selStart", -1);
		selEnd = prefs.getInt("selEnd", -1);
		scrollY = prefs.getInt("scrollY", 0);
	}

	public final void pause() {
		Editor editor = host.getEditor();
		if (editor == null || prefs == null)
			return;
		mode = host.getCurrentMode();
		selStart = editor.getSelectionStart();
		selEnd = editor.getSelectionEnd();
		scrollY = editor.getScrollY();
		prefs.edit().putInt("mode", mode).putInt("selStart", selStart).putInt("selEnd", selEnd).putInt("scrollY", scrollY).apply();
	}

	public final void resume() {
		Editor editor = host.getEditor();
		if (editor == null || mode == -1)
			return;
		if (host.getCurrentMode() != mode)
			host.handleKey(mode, false);
		int len = editor.getText().length();
		// A selection saved for a longer text than the one shown now is dropped.
		if (selStart >= 0 && selEnd >= selStart && selEnd <= len)
			editor.setSelection(selStart, selEnd);
		editor.scrollTo(editor.getScrollX(), scrollY);
	}

	public final void clear() {
		mode = -1;
		selStart = selEnd = -1;
		scrollY = 0;
		if (prefs != null)
			prefs.edit().clear().apply();
	}
}
