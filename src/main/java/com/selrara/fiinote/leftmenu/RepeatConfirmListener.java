package com.selrara.fiinote.leftmenu;

import android.content.DialogInterface;

/**
 * OK in the repeat dialog: bit i of weekDays is choice i (weekdays, then monthly and yearly).
 */
final class RepeatConfirmListener implements DialogInterface.OnClickListener {
	final RepeatDialogClickListener parent;
	final boolean[] checks;

	RepeatConfirmListener(RepeatDialogClickListener parent, boolean[] checks) {
		this.parent = parent;
		this.checks = checks;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		int mask = 0;
		for (int i = 0; i < checks.length; i++)
			if (checks[i])
				mask |= 1 << i;
		parent.owner.alarmInfo.weekDays = mask;
		parent.owner.confirmButton.setEnabled(true);
		parent.owner.refresh();
		dialog.dismiss();
	}
}
