package com.selrara.fiinote.editor.core;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

/**
 * Block list mode of the editor screen.
 */
final class ListModeController {
	final FiiNote activity;

	ListModeController(FiiNote activity) {
		this.activity = activity;
	}

	/**
	 * The title of block index (a line of the reading view's copy of the page text); for display
	 * (shortForm) it is cut to 40 characters.
	 */
	static String labelFor(int index, boolean shortForm) {
		CharSequence text = AppSettings.currentNote == null ? null : AppSettings.currentNote.plainText;
		if (text == null || index < 0) {
			return "";
		}
		String[] lines = text.toString().split("\n", -1);
		if (index >= lines.length) {
			return "";
		}
		String s = lines[index].replace('\ufffc', ' ').trim();
		return shortForm && s.length() > 40 ? s.substring(0, 40) + "\u2026" : s;
	}
}
