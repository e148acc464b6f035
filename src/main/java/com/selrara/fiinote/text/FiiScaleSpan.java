/*
 * Shrinks text to two thirds and shifts it off the baseline, applied alike when measuring and
 * drawing so widths match what is drawn.
 */
package com.selrara.fiinote.text;

import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Superscript (script 1) or subscript (script 2): the text is made smaller and moved off the
 * baseline.
 */
public class FiiScaleSpan extends MetricAffectingSpan implements NoteSpan {
	public final int script;

	public FiiScaleSpan(int script) {
		this.script = script;
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		apply(tp);
	}

	@Override
	public void updateMeasureState(TextPaint tp) {
		apply(tp);
	}

	private void apply(TextPaint tp) {
		// The ascent is read before the size changes and is negative. With ascent -30 at size 24,
		// the text becomes size 16; superscript gets shift -15 (up) and subscript +10 (down). Any
		// other script value only shrinks the text.
		float ascent = tp.ascent();
		tp.setTextSize(tp.getTextSize() * 2 / 3);
		if (script == 1) {
			tp.baselineShift += (int) (ascent / 2);
		} else if (script == 2) {
			tp.baselineShift -= (int) (ascent / 3);
		}
	}

	@Override
	public NoteSpan copy() {
		return new FiiScaleSpan(script);
	}

	@Override
	public int getFlags() {
		return Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
	}
}
