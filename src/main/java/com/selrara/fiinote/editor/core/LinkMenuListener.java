/*
 * Answers picks in the address menu: a found address opens through a view intent, the address span
 * or the current selection goes to the link panel, and the last entry shows the insert-link menu.
 */
package com.selrara.fiinote.editor.core;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.view.View;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.editor.FiiNote;

/**
 * The menu of an address found at the caret: open it, make it a link, or more link choices.
 */
final class LinkMenuListener implements DropdownListener {
	private final TextSelectionController controller;
	private final LinkMatch query;
	private final Editable editable;
	private final CharSequence[] items;
	private final View anchor;

	LinkMenuListener(TextSelectionController controller, LinkMatch query, Editable editable, CharSequence[] items, View anchor) {
		this.controller = controller;
		this.query = query;
		this.editable = editable;
		this.items = items;
		this.anchor = anchor;
	}

	@Override
	public final boolean onItemClick(int position) {
		// With a match, entry 0 opens it and entry 1 makes the link; without one, entry 0 makes
		// the link. With three items and a match: 0 opens, 1 links, 2 shows more.
		int first = query == null ? 0 : 1;
		if (query != null && position == 0) {
			// When no app can show the address, the exception is caught and a short toast is
			// shown.
			try {
				((FiiNote) controller.editorHost).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(query.url)));
			} catch (Exception e) {
				Toast.makeText((FiiNote) controller.editorHost, R.string.prompt_app_not_found, Toast.LENGTH_SHORT).show();
			}
		} else if (position == first) {
			int s = query == null ? android.text.Selection.getSelectionStart(editable) : query.start;
			int e = query == null ? android.text.Selection.getSelectionEnd(editable) : query.end;
			LinkDialogs.open((FiiNote) controller.editorHost, query == null ? null : query.url, editable, s, e);
		} else if (position == items.length - 1) {
			TextSelectionController.showInsertLinkMenu(controller, anchor);
		}
		// Every pick is reported handled, matched or not.
		return true;
	}

	@Override
	public final void onDismiss() {
	}
}
