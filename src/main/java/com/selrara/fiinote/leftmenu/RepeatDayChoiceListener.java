/*
 * Copies each tick or untick of the multi-choice repeat dialog into checks at the clicked index.
 * Only these flags change here; the alarm itself is not touched.
 */
package com.selrara.fiinote.leftmenu;

import android.content.DialogInterface;

/**
 * Keeps the ticks of the repeat dialog in checks.
 */
final class RepeatDayChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	final RepeatDialogClickListener parent;
	final boolean[] checks;

	RepeatDayChoiceListener(RepeatDialogClickListener parent, boolean[] checks) {
		this.parent = parent;
		this.checks = checks;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		checks[which] = isChecked;
	}
}
