package com.selrara.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.selrara.fiinote.R;
import com.selrara.fiinote.shortcut.ShortcutHelper;

/**
 * The notice shown after a quick note: it offers the quick note shortcut on the home screen.
 */
public final class NoticeDialogs {

	public static void show(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.fl_ssm_help4).setMessage(R.string.fl_ssm_help3)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ShortcutHelper.addIconShortcut(activity, "31", activity.getString(R.string.fl_ssm), R.drawable.logo_ssm);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
