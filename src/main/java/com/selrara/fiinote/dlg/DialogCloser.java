package com.selrara.fiinote.dlg;

import android.app.Activity;

/**
 * Closes the shared dialogs before an activity restarts the app.
 */
public final class DialogCloser {
	public static void closeAll(Activity activity) {
		ShareDialogs.dismissAll(activity);
		DialogHost host = DialogHost.active;
		DialogHost.release();
		if (host != null && host.dialog.isShowing())
			host.dialog.dismiss();
	}
}
