package com.selrara.fiinote.android;

import android.text.SpannableStringBuilder;

/**
 * The text of a note or a text item: a SpannableStringBuilder that also carries the line height
 * its layout is built with.
 */
public class FiiSpannableStringBuilder extends SpannableStringBuilder {

	private Integer lineHeight;

	public FiiSpannableStringBuilder() {
		super();
	}

	public FiiSpannableStringBuilder(CharSequence text) {
		super(text);
	}

	public FiiSpannableStringBuilder(CharSequence text, int start, int end) {
		super(text, start, end);
	}

	public final void setLineHeight(Integer height) {
		lineHeight = height;
	}

	public final Integer getLineHeight() {
		return lineHeight;
	}

	@Override
	public FiiSpannableStringBuilder subSequence(int start, int end) {
		FiiSpannableStringBuilder sub = new FiiSpannableStringBuilder(this, start, end);
		sub.lineHeight = lineHeight;
		return sub;
	}
}
