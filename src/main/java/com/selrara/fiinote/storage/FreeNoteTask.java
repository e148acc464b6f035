/*
 * Decides in the background whether to suggest removing the older edition. When it should, it
 * shows an OK/Cancel question, and on OK it opens the system uninstall screen for that package.
 */
package com.selrara.fiinote.storage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;

/**
 * When the older free edition is still installed and this one has been in use for the given
 * number of days, offers to uninstall the old one.
 */
final class FreeNoteTask implements BackgroundTask, DialogInterface.OnClickListener {
	final boolean installed;
	final long day;
	final Context context;

	FreeNoteTask(boolean installed, long day, Context context) {
		this.installed = installed;
		this.day = day;
		this.context = context;
	}

	@Override
	public final Object doInBackground() {
		if (!installed)
			return false;
		// The time of the .nomedia file in the notes folder marks when use began. lastModified
		// returns 0 when the file is missing, and the check below then gives false.
		long since = new java.io.File(StoragePaths.getNotesPath(), ".nomedia").lastModified();
		// For example, with day 7 the limit is 7 × 24 × 3600 × 1000 = 604,800,000 ms, so the offer
		// appears from the seventh day on.
		return since != 0 && System.currentTimeMillis() - since >= day * 24L * 3600 * 1000;
	}

	@Override
	public final void onPostExecute(Object result) {
		if (Boolean.TRUE.equals(result)) {
			// The message's %s is replaced with the OK button's label, so the text names the
			// button to press.
			new android.app.AlertDialog.Builder(context).setTitle(R.string.prompt)
					.setMessage(context.getString(R.string.uninstall_freenote).replace("%s", context.getString(android.R.string.ok)))
					.setPositiveButton(android.R.string.ok, this).setNegativeButton(android.R.string.cancel, new CancelListener())
					.setCancelable(true).show();
		}
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.suishouxie.freenote")));
	}
}
