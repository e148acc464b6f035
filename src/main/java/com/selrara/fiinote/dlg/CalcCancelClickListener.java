package com.selrara.fiinote.dlg;

import android.content.DialogInterface;
import android.widget.EditText;

import com.selrara.fiinote.storage.AppSettings;

/**
 * Leaves the digits as stored and puts the stored values back in the fields.
 */
final class CalcCancelClickListener implements DialogInterface.OnClickListener {
	final CalcDialog owner;
	final EditText min;
	final EditText max;

	CalcCancelClickListener(CalcDialog owner, EditText min, EditText max) {
		this.owner = owner;
		this.min = min;
		this.max = max;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		min.setText("" + AppSettings.load(null).minDigits);
		max.setText("" + AppSettings.load(null).maxDigits);
	}
}
