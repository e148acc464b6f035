/*
 * Watches CalcDialog's minimum field. It pairs that text with the maximum field, passes both to
 * CalcOkClickListener.parse, and a non-null result updates the sample through
 * CalcDialog.fillSample.
 */
package com.selrara.fiinote.dlg;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Redraws the sample for the minimum digits being typed; an empty or bad number draws nothing.
 */
final class MinDigitsWatcher implements TextWatcher {
	final CalcDialog owner;
	final EditText max;
	final TextView sample;

	MinDigitsWatcher(CalcDialog owner, EditText max, TextView sample) {
		this.owner = owner;
		this.max = max;
		this.sample = sample;
	}

	@Override
	public final void afterTextChanged(Editable s) {
		// The edited text is the minimum and the other field the maximum. When parse returns null,
		// the sample keeps its last drawing.
		int[] digits = CalcOkClickListener.parse(s.toString(), max.getText().toString());
		if (digits != null)
			CalcDialog.fillSample(sample, digits[0], digits[1]);
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
