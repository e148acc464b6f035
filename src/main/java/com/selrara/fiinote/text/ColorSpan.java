/*
 * Foreground colour span whose copy keeps the same colour; text typed right after its end takes
 * the colour, but text typed before its start does not.
 */
package com.selrara.fiinote.text;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Coloured text.
 */
public class ColorSpan extends ForegroundColorSpan implements NoteSpan {

	public ColorSpan(int color) {
		super(color);
	}

	@Override
	public NoteSpan copy() {
		return new ColorSpan(getForegroundColor());
	}

	@Override
	public int getFlags() {
		return Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
	}
}
