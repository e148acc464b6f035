/*
 * Routes a tap in the device list: a device with a path starts a send to it, and any other entry
 * starts a new device search.
 */
package com.selrara.fiinote.editor;

import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.transfer.Attachment;

final class DeviceItemClickListener implements AdapterView.OnItemClickListener {
	final PcSendDialog owner;

	DeviceItemClickListener(PcSendDialog _owner) {
		owner = _owner;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// position indexes devices, which is kept in step with the list's rows.
		Attachment target = owner.devices[position];
		if(target.path != null){
			owner.connect(owner.activity, target);
		}else{
			owner.reloadDevices();
		}
	}
}
