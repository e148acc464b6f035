package com.selrara.fiinote.editor.core;

import android.view.View;

import com.selrara.fiinote.android.FiiEditText;

/**
 * Marks the selection with the highlighter, or takes the mark away when it has it.
 */
final class HighlightAction implements View.OnClickListener {
	private final TextSelectionController controller;
	private final FiiEditText ctrl;

	HighlightAction(TextSelectionController controller, FiiEditText ctrl) {
		this.controller = controller;
		this.ctrl = ctrl;
	}

	@Override
	public final void onClick(View anchor) {
		controller.editorHost.getEditor().cursorHelper.applyHighlight();
		ctrl.invalidate();
	}
}
