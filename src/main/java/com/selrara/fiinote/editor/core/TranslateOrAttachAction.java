package com.selrara.fiinote.editor.core;

import android.text.Editable;
import android.view.View;

import com.selrara.fiinote.android.FiiEditText;

/**
 * The selection's link button: with an address in the selection its link menu, else the menu to
 * make the selection a link or edit it.
 */
final class TranslateOrAttachAction implements View.OnClickListener {
	private final TextSelectionController controller;
	private final LinkMatch query;
	private final Editable content;
	private final FiiEditText ctrl;
	private final int start;
	private final int end;

	TranslateOrAttachAction(TextSelectionController controller, LinkMatch query, Editable content, FiiEditText ctrl, int start, int end) {
		this.controller = controller;
		this.query = query;
		this.content = content;
		this.ctrl = ctrl;
		this.start = start;
		this.end = end;
	}

	@Override
	public final void onClick(View anchor) {
		if (query != null) {
			TextSelectionController.showLinkMenu(controller, anchor, query, content);
		} else {
			TextSelectionController.showLinkEditMenu(controller, anchor, ctrl, content, start, end);
		}
	}
}
