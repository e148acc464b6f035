package com.selrara.fiinote.editor.core;

import android.text.Spannable;

import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.text.LinkInfo;

/**
 * Changes and removes links in the text of the editor or of the open text box; each change is
 * one undo step.
 */
public final class LinkController {
	private final Editor editor;

	LinkController(Editor editor) {
		this.editor = editor;
	}

	/** The text holding link, or null when it is in neither the editor nor the text box. */
	private FiiSpannableStringBuilder textOf(LinkInfo link) {
		FiiEditText[] views = { editor, editor.tableEditor == null ? null : editor.tableEditor.editBox };
		for (FiiEditText v : views) {
			if (v != null && v.getText() instanceof FiiSpannableStringBuilder && ((Spannable) v.getText()).getSpanStart(link) >= 0) {
				return (FiiSpannableStringBuilder) v.getText();
			}
		}
		return null;
	}

	/** Gives link another type and target. */
	public final void update(LinkInfo link, int type, String data) {
		FiiSpannableStringBuilder text = textOf(link);
		if (text != null && editor.recorder != null) {
			editor.recorder.recordReplace(text.getSpanStart(link), text.getSpanEnd(link), text);
		}
		link.linkType = type;
		link.linkData = data;
		editor.invalidate();
	}

	/** Takes the link off its text; the text stays. */
	public final void removeLink(LinkInfo link) {
		FiiSpannableStringBuilder text = textOf(link);
		if (text == null) {
			return;
		}
		if (editor.recorder != null) {
			editor.recorder.recordReplace(text.getSpanStart(link), text.getSpanEnd(link), text);
		}
		text.removeSpan(link);
		editor.invalidate();
	}
}
