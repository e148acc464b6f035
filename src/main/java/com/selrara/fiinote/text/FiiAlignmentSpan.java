/*
 * Paragraph alignment span whose copy keeps the alignment; as a SPAN_PARAGRAPH span it must start
 * and end on paragraph boundaries, or SpannableStringBuilder rejects it.
 */
package com.selrara.fiinote.text;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;

/**
 * Paragraphs aligned to the centre or the opposite side.
 */
public class FiiAlignmentSpan extends AlignmentSpan.Standard implements NoteSpan {

	public FiiAlignmentSpan(Layout.Alignment alignment) {
		super(alignment);
	}

	@Override
	public NoteSpan copy() {
		return new FiiAlignmentSpan(getAlignment());
	}

	@Override
	public int getFlags() {
		return Spanned.SPAN_PARAGRAPH;
	}
}
