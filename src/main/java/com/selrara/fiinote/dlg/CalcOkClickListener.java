package com.selrara.fiinote.dlg;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

/**
 * Stores the fraction digits typed; at most 20, and the minimum not above the maximum.
 */
final class CalcOkClickListener implements DialogInterface.OnClickListener {
	final CalcDialog owner;
	final EditText min;
	final EditText max;

	CalcOkClickListener(CalcDialog owner, EditText min, EditText max) {
		this.owner = owner;
		this.min = min;
		this.max = max;
	}

	/**
	 * {min, max}, or null when either is not a number from 0 to 20 or min is above max.
	 */
	static int[] parse(String min, String max) {
		try {
			int a = Integer.parseInt(min.trim());
			int b = Integer.parseInt(max.trim());
			if (a < 0 || b > 20 || a > b)
				return null;
			return new int[] { a, b };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		int[] digits = parse(min.getText().toString(), max.getText().toString());
		if (digits == null) {
			Toast.makeText(min.getContext(), R.string.invalid_format, Toast.LENGTH_LONG).show();
			return;
		}
		AppSettings.setDigits(digits[0], digits[1]);
	}
}
