package com.selrara.fiinote.text;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

/**
 * Text on a coloured background; a light grey one by default.
 */
public class FiiBackgroundSpan extends BackgroundColorSpan implements NoteSpan {

	public FiiBackgroundSpan() {
		this(0x40808080);
	}

	public FiiBackgroundSpan(int color) {
		super(color);
	}

	@Override
	public NoteSpan copy() {
		return new FiiBackgroundSpan(getBackgroundColor());
	}

	@Override
	public int getFlags() {
		return Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
	}
}
