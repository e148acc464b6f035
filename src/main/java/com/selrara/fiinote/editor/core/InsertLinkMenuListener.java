package com.selrara.fiinote.editor.core;

import android.text.Editable;
import android.text.Selection;

import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.search.SearchHelper;

/**
 * The "insert link" menu (search, address, file, page, bookmark, contact): search looks the
 * selected words up in the notes; the others open the link panel for the selection with the
 * scheme of their kind in front of the selected words.
 */
final class InsertLinkMenuListener implements DropdownListener {
	private static final String[] SCHEMES = { null, "https://", "file://", "fiinote_open://", "fiinote_open://", "tel:" };

	private final TextSelectionController controller;

	InsertLinkMenuListener(TextSelectionController controller) {
		this.controller = controller;
	}

	@Override
	public final boolean onItemClick(int position) {
		if (!(controller.editorHost instanceof FiiNote) || position < 0 || position >= SCHEMES.length) {
			return true;
		}
		FiiNote note = (FiiNote) controller.editorHost;
		Editable text = note.getEditText() != null ? note.getEditText().getText() : note.editor.getText();
		int s = Math.min(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
		int e = Math.max(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
		if (position == 0) {
			if (s >= 0 && e > s) {
				SearchHelper.showSearch(note, "0_" + text.subSequence(s, e).toString().trim(), false);
			}
		} else if (s >= 0) {
			LinkDialogs.open(note, SCHEMES[position] + text.subSequence(s, e).toString().trim(), text, s, e);
		}
		return true;
	}

	@Override
	public final void onDismiss() {
	}
}
