/*
 * Strikethrough span that copies to a fresh one; typing at its end extends the strike, but typing
 * at its start does not.
 */
package com.selrara.fiinote.text;

import android.text.Spanned;
import android.text.style.StrikethroughSpan;

public class FiiStrikethroughSpan extends StrikethroughSpan implements NoteSpan {

	public FiiStrikethroughSpan() {
		super();
	}

	@Override
	public NoteSpan copy() {
		return new FiiStrikethroughSpan();
	}

	@Override
	public int getFlags() {
		return Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
	}
}
