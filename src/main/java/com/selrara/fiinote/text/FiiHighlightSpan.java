/*
 * Background span in one fixed colour, so copies need no colour passed in; text typed at either
 * edge stays outside the highlight.
 */
package com.selrara.fiinote.text;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

/**
 * Text marked with the highlighter colour.
 */
public class FiiHighlightSpan extends BackgroundColorSpan implements NoteSpan {

	public static final int HIGHLIGHT_COLOR = 0x80FFEB3B;

	public FiiHighlightSpan() {
		super(HIGHLIGHT_COLOR);
	}

	@Override
	public NoteSpan copy() {
		return new FiiHighlightSpan();
	}

	@Override
	public int getFlags() {
		return Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
	}
}
