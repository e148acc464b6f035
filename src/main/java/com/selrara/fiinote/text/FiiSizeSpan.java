package com.selrara.fiinote.text;

import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

/**
 * Text drawn at a multiple of the page text size.
 */
public class FiiSizeSpan extends RelativeSizeSpan implements NoteSpan {

	public FiiSizeSpan(float proportion) {
		super(proportion);
	}

	@Override
	public NoteSpan copy() {
		return new FiiSizeSpan(getSizeChange());
	}

	@Override
	public int getFlags() {
		return Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
	}
}
