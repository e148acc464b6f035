/*
 * Italic style span that copies to a fresh italic span; typing at its end extends the italics, but
 * typing at its start does not.
 */
package com.selrara.fiinote.text;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;

public class FiiItalicSpan extends StyleSpan implements NoteSpan {

	public FiiItalicSpan() {
		super(Typeface.ITALIC);
	}

	@Override
	public NoteSpan copy() {
		return new FiiItalicSpan();
	}

	@Override
	public int getFlags() {
		return Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
	}
}
