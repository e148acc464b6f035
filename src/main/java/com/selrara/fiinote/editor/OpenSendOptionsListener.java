/*
 * Handles the confirm button of the sign-in prompt shown by start(), opening the same DialogHost
 * dialog with the prepared request that start opens directly when the token is valid.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

import com.selrara.fiinote.dlg.DialogHost;
import com.selrara.fiinote.transfer.TransferInfo;

final class OpenSendOptionsListener implements DialogInterface.OnClickListener {
	final Send2PC activity;
	final TransferInfo request;
	
	OpenSendOptionsListener(Send2PC _activity, TransferInfo _request) {
		activity = _activity;
		request = _request;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		DialogHost.show(activity, 6, null, request);
	}
}
