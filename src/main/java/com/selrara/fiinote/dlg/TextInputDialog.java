/*
 * show() opens an InputDialog on the note, with this object as its listener. onInit fills the
 * field, and onConfirm writes the result back through the editor's block handler before redrawing.
 */
package com.selrara.fiinote.dlg;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;

/**
 * Edits the text of a list-mode block, or with add set inserts a new block with the typed text.
 */
public final class TextInputDialog implements InputDialogListener {
	final FiiNote note;
	final boolean add;
	final String text;
	final int index;
	final boolean selectAll;

	public TextInputDialog(FiiNote note, boolean add, String text, int index, boolean selectAll) {
		this.note = note;
		this.add = add;
		this.text = text;
		this.index = index;
		this.selectAll = selectAll;
	}

	public final void show() {
		new InputDialog(note, note.getString(add ? R.string.insert : R.string.edit), InputType.TYPE_TEXT_FLAG_MULTI_LINE, 5, null,
				note.getString(android.R.string.ok), this).show();
	}

	@Override
	public final void onInit(View contentView) {
		EditText edit = (EditText) contentView.findViewById(R.id.editValue);
		if (text != null) {
			edit.setText(text);
			// With selectAll, typing replaces the old text; otherwise the caret goes to the end. A
			// null text leaves the field empty.
			if (selectAll)
				edit.setSelection(0, text.length());
			else
				edit.setSelection(text.length());
		}
	}

	@Override
	public final void onConfirm(View contentView) {
		String value = ((EditText) contentView.findViewById(R.id.editValue)).getText().toString();
		if (add) {
			// When adding, blank input inserts nothing. An edit stores the value untrimmed, even
			// when it is empty.
			if (value.trim().length() > 0)
				note.editor.blockHandler.insert(value);
		} else if (index >= 0) {
			// A negative index changes no block when not adding.
			note.editor.blockHandler.setText(index, value);
		}
		// The redraw runs on every confirm, including ones that changed nothing.
		note.editor.invalidate();
	}

	@Override
	public final void onCancel(View contentView) {
	}

	@Override
	public final void onNeutral(View contentView) {
	}
}
