package com.selrara.fiinote.android;

import android.text.SpannableStringBuilder;

/**
 * The text of a note or a text item: a SpannableStringBuilder that also carries the line height
 * its layout is built with.
 */
public class FiiSpannableStringBuilder extends SpannableStringBuilder {

	private Integer lineHeight;
	/** Number of line breaks in the text, kept up to date by every edit. */
	public int arg;

	public FiiSpannableStringBuilder() {
		super();
	}

	public FiiSpannableStringBuilder(CharSequence text) {
		super(text);
		arg = countBreaks(this, 0, length());
	}

	public FiiSpannableStringBuilder(CharSequence text, int start, int end) {
		super(text, start, end);
		arg = countBreaks(this, 0, length());
	}

	private static int countBreaks(CharSequence text, int start, int end) {
		int n = 0;
		for (int i = start; i < end; i++) {
			if (text.charAt(i) == '\n') {
				n++;
			}
		}
		return n;
	}

	@Override
	public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
		int change = countBreaks(tb, tbstart, tbend) - countBreaks(this, start, end);
		super.replace(start, end, tb, tbstart, tbend);
		arg += change;
		return this;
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
