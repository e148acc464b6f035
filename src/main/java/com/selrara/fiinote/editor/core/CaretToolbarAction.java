/*
 * On a tap, shows the link menu when a link match was given, otherwise the copy and paste menu,
 * both anchored at the tapped view.
 */
package com.selrara.fiinote.editor.core;

import android.text.Editable;
import android.view.View;

import com.selrara.fiinote.android.FiiEditText;

/**
 * The caret toolbar: with an address at the caret its link menu, else copy / paste.
 */
final class CaretToolbarAction implements View.OnClickListener {
	private final TextSelectionController controller;
	private final Editable content;
	private final LinkMatch query;
	private final int start;
	private final int end;
	private final FiiEditText ctrl;

	CaretToolbarAction(TextSelectionController controller, Editable content, LinkMatch query, int start, int end, FiiEditText ctrl) {
		this.controller = controller;
		this.content = content;
		this.query = query;
		this.start = start;
		this.end = end;
		this.ctrl = ctrl;
	}

	@Override
	public final void onClick(View anchor) {
		// A null query means no address was found at the caret when the toolbar was built.
		if (query != null) {
			TextSelectionController.showLinkMenu(controller, anchor, query, content);
		} else {
			TextSelectionController.showCopyPasteMenu(controller, anchor, content);
		}
	}
}
