/*
 * Underline span that copies to a fresh one; typing at its end extends the underline, but typing
 * at its start does not.
 */
package com.selrara.fiinote.text;

import android.text.Spanned;
import android.text.style.UnderlineSpan;

public class FiiUnderlineSpan extends UnderlineSpan implements NoteSpan {

	public FiiUnderlineSpan() {
		super();
	}

	@Override
	public NoteSpan copy() {
		return new FiiUnderlineSpan();
	}

	@Override
	public int getFlags() {
		return Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
	}
}
