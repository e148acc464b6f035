/*
 * Inserts a held span of text so that it ends at start, then cuts it back out into the held text.
 * As a result, text and position take turns being the one that is set.
 */
package com.selrara.fiinote.editor.action;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;

public final class TextAction extends TextAction2 {
	public FiiSpannableStringBuilder text;
	public final int start;
	public int position;
	public TextAction(int type, NoteItem target, int start, FiiSpannableStringBuilder text) {
		super(2, type, target);
		this.start = start;
		this.text = text;
		this.position = -1;
	}

	@Override
	protected final void applyEdit(EditorHost editor, FiiSpannableStringBuilder span) {
		// The text goes right before start: start 12 with a 5-character text gives position 7,
		// filling 7 to 12.
		position = start - text.length();
		if (position >= 0) {
			SpanUtils.replace(editor, span, position, position, text);
			text = null;
		}
	}

	@Override
	protected final void applyChange(EditorHost editor, FiiSpannableStringBuilder span) {
		// This runs only after applyEdit has set a position; setting position back to -1 marks the
		// text as held again.
		if (position >= 0 && position < start) {
			AppSettings.currentNote.prepare();
			text = SpanUtils.copyRange(span, position, start, null, null, 0.0F);
			SpanUtils.replace(editor, span, position, start, "");
			position = -1;
		}
	}
}
