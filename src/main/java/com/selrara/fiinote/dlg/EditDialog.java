/*
 * Reads the notify flags and the pinned page names from the default preferences and shows them as
 * one multi-choice list. On OK it writes back only what stays checked. apply cancels the
 * notification of each unchecked entry under id 2, saves the flags and the kept set, then calls
 * Notifier.init and marks the icon.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.nm.Notifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Chooses the pages kept in the status bar: the latest page (flag bit 1), the last viewed page
 * (bit 2) and the pages pinned before, which can be taken off here. The settings icon is marked
 * while any is kept.
 */
public final class EditDialog {
	final Activity activity;
	final ImageView icon;
	final ArrayList<String> pinned = new ArrayList<>();
	/**
	 * Runs parallel to the list items: 0 is the latest page, 1 the last viewed page, and 2 + i the
	 * pinned name at i. Both the dialog and CheckListener write into it.
	 */
	boolean[] checked;

	public EditDialog(Activity activity, ImageView icon) {
		this.activity = activity;
		this.icon = icon;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
	}

	public final void show() {
		SharedPreferences p = prefs();
		int flags = p.getInt("PH__notify_flags", 0);
		pinned.addAll(p.getStringSet("PH__notify_pages", new HashSet<String>()));
		CharSequence[] items = new CharSequence[2 + pinned.size()];
		checked = new boolean[items.length];
		items[0] = activity.getString(R.string.notify_latest_page);
		items[1] = activity.getString(R.string.notify_last_viewed_page);
		checked[0] = (flags & 1) != 0;
		checked[1] = (flags & 2) != 0;
		for (int i = 0; i < pinned.size(); i++) {
			// A pinned name is shown by the title Notifier.query finds, or by the name itself when
			// there is none.
			CharSequence title = Notifier.query(activity, pinned.get(i), true);
			items[2 + i] = title != null ? title : pinned.get(i);
			checked[2 + i] = true;
		}
		new AlertDialog.Builder(activity).setTitle(R.string.notification).setMultiChoiceItems(items, checked, new CheckListener(this))
				.setPositiveButton(android.R.string.ok, new ApplyListener(this))
				.setNegativeButton(android.R.string.cancel, null).setCancelable(true).show();
	}

	final void apply() {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Example: with both first rows checked the flags are 3; with only the second checked they
		// are 2.
		int flags = (checked[0] ? 1 : 0) | (checked[1] ? 2 : 0);
		Set<String> kept = new HashSet<>();
		// An unchecked pinned page is left out of the saved set, so it is gone from the list the
		// next time.
		for (int i = 0; i < pinned.size(); i++) {
			if (checked[2 + i])
				kept.add(pinned.get(i));
			else
				nm.cancel(pinned.get(i), 2);
		}
		if (!checked[0])
			nm.cancel("LATEST_PAGE", 2);
		if (!checked[1])
			nm.cancel("LAST_VIEWED_PAGE", 2);
		prefs().edit().putInt("PH__notify_flags", flags).putStringSet("PH__notify_pages", kept).apply();
		Notifier.init(activity, true);
		// Marked only on Honeycomb or later, and only while a flag or a pinned page remains.
		if (icon != null)
			icon.setSelected(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && (flags != 0 || !kept.isEmpty()));
	}

	static final class CheckListener implements DialogInterface.OnMultiChoiceClickListener {
		final EditDialog owner;

		CheckListener(EditDialog owner) {
			this.owner = owner;
		}

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			// Keeps checked in step with the taps, because apply reads this array and not the
			// list.
			owner.checked[which] = isChecked;
		}
	}

	static final class ApplyListener implements DialogInterface.OnClickListener {
		final EditDialog owner;

		ApplyListener(EditDialog owner) {
			this.owner = owner;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			owner.apply();
		}
	}
}
