/*
 * Menu item 0 copies the selection, or the whole line around a collapsed cursor. Item 1 pastes the
 * first clipboard item as text through the editor's cursor helper. Every path returns true.
 */
package com.selrara.fiinote.editor.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;

import com.selrara.fiinote.commonviews.DropdownListener;

/**
 * The copy / paste menu of the caret: copies the selected text (or the line) and pastes the
 * clipboard text at the cursor.
 */
final class CopyPasteMenuListener implements DropdownListener {
	private final TextSelectionController controller;
	private final Editable editable;

	CopyPasteMenuListener(TextSelectionController controller, Editable editable) {
		this.controller = controller;
		this.editable = editable;
	}

	@Override
	public final boolean onItemClick(int position) {
		Context context = (Context) controller.editorHost;
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Without a clipboard service the tap does nothing.
		if (cm == null) {
			return true;
		}
		int s = Math.min(Selection.getSelectionStart(editable), Selection.getSelectionEnd(editable));
		int e = Math.max(Selection.getSelectionStart(editable), Selection.getSelectionEnd(editable));
		if (position == 0) {
			// For "ab\ncd" with the cursor at 4, s becomes 3 and e becomes the text end, 5, so
			// "cd" is copied.
			if (s == e) {
				s = android.text.TextUtils.lastIndexOf(editable, '\n', Math.max(0, s - 1)) + 1;
				e = android.text.TextUtils.indexOf(editable, '\n', e);
				if (e == -1) {
					e = editable.length();
				}
			}
			// An empty line gives s equal to e and copies nothing.
			if (e > s) {
				cm.setPrimaryClip(ClipData.newPlainText(null, editable.subSequence(s, e).toString()));
			}
		} else if (position == 1 && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
			// coerceToText also turns non-text items such as URIs into text.
			CharSequence text = cm.getPrimaryClip().getItemAt(0).coerceToText(context);
			if (text != null && text.length() > 0) {
				// The paste replaces the selection without carrying over the typing style and
				// scrolls the cursor into view.
				controller.editorHost.getEditor().cursorHelper.insertText(text, false, true);
			}
		}
		return true;
	}

	@Override
	public final void onDismiss() {
	}
}
