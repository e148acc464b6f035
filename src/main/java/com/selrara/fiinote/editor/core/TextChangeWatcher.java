package com.selrara.fiinote.editor.core;

import android.text.Editable;
import android.text.TextWatcher;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;

/**
 * Watches the text box: typing is recorded for undo against the item being edited, and the item
 * takes the new text size after each change. Changes made by SpanUtils.replace (undo, redo) are
 * recorded by their callers.
 */
final class TextChangeWatcher implements TextWatcher {
	private final FiiNote note;
	private final TextBox box;

	TextChangeWatcher(FiiNote note, TextBox box) {
		this.note = note;
		this.box = box;
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (SpanUtils.replacing != 0 || note.historyManager == null || note.editor == null || note.editor.tableEditor == null
				|| !(s instanceof FiiSpannableStringBuilder)) {
			return;
		}
		if (note.editor.tableEditor.selected != null) {
			note.editor.selection.selectedItem = note.editor.tableEditor.selected;
		}
		note.historyManager.onReplace(start, count, after, (FiiSpannableStringBuilder) s, false);
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// Typed text takes the style the font menu set for the next text, as on the page.
		if (count > 0 && SpanUtils.replacing == 0 && s instanceof android.text.Spannable) {
			SpanUtils.applyPendingStyle((android.text.Spannable) s, start, start + count);
		}
	}

	@Override
	public final void afterTextChanged(Editable s) {
		if (note.editor != null && note.editor.tableEditor != null) {
			note.editor.tableEditor.updateItemFromText();
		}
		box.invalidate();
	}
}
