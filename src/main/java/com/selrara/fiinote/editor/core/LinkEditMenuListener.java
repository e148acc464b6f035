package com.selrara.fiinote.editor.core;

import android.text.Editable;
import android.text.Selection;
import android.view.View;

import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.editor.FiiNote;

/**
 * The menu of a selection without a link: make it a link, edit it (the selection is kept for
 * typing over), or the other link choices.
 */
final class LinkEditMenuListener implements DropdownListener {
	private final TextSelectionController controller;
	private final View anchor;
	private final Editable editable;
	private final int start;
	private final int end;
	private final FiiEditText ctrl;

	LinkEditMenuListener(TextSelectionController controller, View anchor, Editable editable, int start, int end, FiiEditText ctrl) {
		this.controller = controller;
		this.anchor = anchor;
		this.editable = editable;
		this.start = start;
		this.end = end;
		this.ctrl = ctrl;
	}

	@Override
	public final boolean onItemClick(int position) {
		if (position == 0) {
			LinkDialogs.open((FiiNote) controller.editorHost, "https://", editable, start, end);
		} else if (position == 1) {
			ctrl.requestFocus();
			Selection.setSelection(editable, start, end);
			controller.editorHost.setKeyboardShown(true);
		} else {
			TextSelectionController.showInsertLinkMenu(controller, anchor);
		}
		return true;
	}

	@Override
	public final void onDismiss() {
	}
}
