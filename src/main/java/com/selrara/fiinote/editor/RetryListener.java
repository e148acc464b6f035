/*
 * Handles the progress dialog's button, labelled cancel, which abandons a send and returns to the
 * device list.
 */
package com.selrara.fiinote.editor;

import android.app.Activity;
import android.content.DialogInterface;

import com.selrara.fiinote.R;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.transfer.Attachment;

final class RetryListener implements DialogInterface.OnClickListener {
	final PcSendDialog owner;
	final Activity activity;

	RetryListener(PcSendDialog _owner, Activity _activity) {
		owner = _owner;
		activity = _activity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface,
			int paramInt) {
		// Restores the single placeholder and help row; reloadDevices then stops the send thread
		// through exit() and starts a new search.
		owner.devices = new Attachment[]{
				new Attachment("", null, null)
		};
		SelectableArrayAdapter adapter = new SelectableArrayAdapter<>(activity, R.layout.select_dialog_singlechoice_material, android.R.id.text1, new CharSequence[]{PcSendDialog.buildHelpText(owner.activity)});
		owner.deviceList.setAdapter(adapter);
		owner.reloadDevices();
	}
}
