/*
 * Shows a notice about the calendar with a button that starts CalendarActivity from the given
 * activity; cancel only closes it.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.selrara.fiinote.R;
import com.selrara.fiinote.calendar.CalendarActivity;

/**
 * Tells what the calendar shows and opens it on request.
 */
public final class NoticeDialog {
	final Activity activity;

	public NoticeDialog(Activity activity) {
		this.activity = activity;
	}

	public final void show() {
		new AlertDialog.Builder(activity).setTitle(R.string.calendar).setMessage(R.string.calendar_notice).setCancelable(true)
				.setPositiveButton(R.string.calendar, new OpenCalendarListener(activity))
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	static final class OpenCalendarListener implements DialogInterface.OnClickListener {
		final Activity activity;

		OpenCalendarListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Starts the calendar screen; the dialog closes by itself after the click.
			activity.startActivity(new Intent(activity, CalendarActivity.class));
		}
	}
}
