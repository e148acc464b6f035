/*
 * Bold style span that copies to a fresh bold span; typing at its end extends the bold, but typing
 * at its start does not.
 */
package com.selrara.fiinote.text;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;

public class FiiBoldSpan extends StyleSpan implements NoteSpan {

	public FiiBoldSpan() {
		super(Typeface.BOLD);
	}

	@Override
	public NoteSpan copy() {
		return new FiiBoldSpan();
	}

	@Override
	public int getFlags() {
		return Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
	}
}
