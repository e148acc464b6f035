package com.selrara.fiinote.storage;

import android.content.DialogInterface;

/**
 * Closes a question dialog without doing anything.
 */
final class CancelListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
