package com.selrara.fiinote.text;

import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * A bookmark on a place in the text; find in page steps through them. It leaves the text as drawn.
 */
public class BookmarkSpan extends CharacterStyle implements NoteSpan {

	@Override
	public void updateDrawState(TextPaint tp) {
	}

	@Override
	public NoteSpan copy() {
		return new BookmarkSpan();
	}

	@Override
	public int getFlags() {
		return Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
	}
}
