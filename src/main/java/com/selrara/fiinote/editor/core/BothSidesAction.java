/*
 * Handles a tap that widens the current selection to the start of its first line and the end of
 * its last line, then shows the selection menu again over the new range.
 */
package com.selrara.fiinote.editor.core;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;

import com.selrara.fiinote.android.FiiEditText;

/**
 * Widens the selection on both sides to whole lines.
 */
final class BothSidesAction implements View.OnClickListener {
	private final TextSelectionController controller;
	private final Editable content;
	private final FiiEditText ctrl;

	BothSidesAction(TextSelectionController controller, Editable content, FiiEditText ctrl) {
		this.controller = controller;
		this.content = content;
		this.ctrl = ctrl;
	}

	@Override
	public final void onClick(View anchor) {
		int s = Math.min(Selection.getSelectionStart(content), Selection.getSelectionEnd(content));
		int e = Math.max(Selection.getSelectionStart(content), Selection.getSelectionEnd(content));
		// A negative start means the text has no selection.
		if (s < 0) {
			return;
		}
		// For "ab\ncd" with the cursor at 4, the last break before 3 is at 2, so s becomes 3.
		s = s == 0 ? 0 : TextUtils.lastIndexOf(content, '\n', s - 1) + 1;
		// A selection that ends just after a break stops before that break, so the next line is
		// not pulled in.
		int lineEnd = e > s && content.charAt(e - 1) == '\n' ? e - 1 : TextUtils.indexOf(content, '\n', e);
		e = lineEnd == -1 ? content.length() : lineEnd;
		Selection.setSelection(content, s, e);
		ctrl.invalidate();
		controller.showContextMenu(ctrl, true, s, e);
	}
}
