package com.selrara.fiinote.text;

import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * A reference to another page or note, named by its path; drawn underlined.
 */
public class ReferenceSpan extends CharacterStyle implements NoteSpan {
	public final String target;

	public ReferenceSpan(String target) {
		this.target = target;
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setUnderlineText(true);
	}

	@Override
	public NoteSpan copy() {
		return new ReferenceSpan(target);
	}

	@Override
	public int getFlags() {
		return Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
	}
}
