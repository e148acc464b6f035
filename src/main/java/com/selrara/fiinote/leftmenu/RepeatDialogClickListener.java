/*
 * When clicked, opens a multi-choice dialog of repeat options for the alarm held in LeftMenuState:
 * the weekday names, then monthly and yearly. The initial checks are decoded from the stored
 * weekday value, and the same array is shared with the choice, confirm and cancel listeners.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

final class RepeatDialogClickListener implements View.OnClickListener {
	final LeftMenuState owner;
	final Activity activity;
	RepeatDialogClickListener(LeftMenuState s,Activity a){owner=s;activity=a;}
	public final void onClick(View v) {
		String[] names=new String[9];
		System.arraycopy(AppSettings.weekdayNames,0,names,0,AppSettings.weekdayNames.length);
		// Slots 7 and 8 are written after the copy, so the weekday names fill only the leading
		// slots.
		names[7]=activity.getString(R.string.monthly);
		names[8]=activity.getString(R.string.yearly);
		final boolean[] checks=ViewUtils.decodeRepeatDays(owner.alarmInfo.weekDays);

		final AlertDialog dialog=ViewUtils.newDialogBuilder(activity).setTitle(R.string.alarm)
			.setMultiChoiceItems(names,checks,new RepeatDayChoiceListener(this,checks)).setPositiveButton(android.R.string.ok,new RepeatConfirmListener(this,checks)).setNegativeButton(android.R.string.cancel,new RepeatCancelListener(this)).setCancelable(true).create();
		dialog.setIcon(android.R.drawable.ic_popup_reminder);
		dialog.show();
	}
}
