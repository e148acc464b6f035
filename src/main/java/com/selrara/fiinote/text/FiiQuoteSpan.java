package com.selrara.fiinote.text;

import android.text.Spanned;
import android.text.style.QuoteSpan;

/**
 * A quoted paragraph, drawn with a bar at its leading edge.
 */
public class FiiQuoteSpan extends QuoteSpan implements NoteSpan {

	public FiiQuoteSpan() {
		super(0xFF9E9E9E);
	}

	@Override
	public NoteSpan copy() {
		return new FiiQuoteSpan();
	}

	@Override
	public int getFlags() {
		return Spanned.SPAN_PARAGRAPH;
	}
}
