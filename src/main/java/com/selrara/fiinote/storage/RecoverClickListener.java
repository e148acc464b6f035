package com.selrara.fiinote.storage;

import android.app.Activity;
import android.content.DialogInterface;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.ProgressDialog;

/**
 * The "yes" of the recover help: rebuilds the three indexes from the page folders.
 */
final class RecoverClickListener implements DialogInterface.OnClickListener {
	final Activity activity;

	RecoverClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		new ProgressDialog<>(activity, R.string.prompt_processing, -1, new RecoverTask(activity)).show();
	}
}
