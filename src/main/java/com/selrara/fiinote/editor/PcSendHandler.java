/*
 * Applies worker results on the dialog's thread, chosen by message.what. Messages 3 and 4 carry
 * the sending thread in obj, and they act only when that thread is still the current, unstopped
 * sendThread, so reports from a replaced or exited thread are dropped. Message 5 acts whenever any
 * send thread is set. Any exception is swallowed, for example a message 1 that arrives after
 * exit() cleared deviceLoader.
 */
package com.selrara.fiinote.editor;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.layout.SelectableArrayAdapter;

final class PcSendHandler extends Handler {
	final PcSendDialog owner;

	PcSendHandler(PcSendDialog _owner) {
		owner = _owner;
	}

	@Override
	public final void handleMessage(final Message message){
		try {
			switch(message.what){
			case 1://device list updated
				// The adapter is rebuilt from this same array, so row positions keep matching
				// devices for DeviceItemClickListener.
				owner.devices = owner.deviceLoader.getEntries();
				String[] names = new String[owner.devices.length];
				for(int i=0; i<names.length; i++){
					names[i] = owner.devices[i].name;
				}
				SelectableArrayAdapter adapter = new SelectableArrayAdapter<>(owner.activity, R.layout.select_dialog_singlechoice_material, android.R.id.text1, names);
				owner.deviceList.setAdapter(adapter);
				break;
			case 2://loader stopped
				try{
					owner.reloadButton.setEnabled(true);
					owner.reloadButton.setText(R.string.reload);
				}catch(Throwable t){}
				break;
			case 3://send failed
				if(owner.sendThread == message.obj && !owner.sendThread.stopped){
					owner.exit();
					Toast.makeText(owner.activity, R.string.prompt_reload_device_list, Toast.LENGTH_SHORT).show();
				}
				break;
			case 4://sending
				if(owner.sendThread == message.obj && !owner.sendThread.stopped){
					if(owner.progressDialog != null){
						// arg2 of 1 marks the first report of a file transfer and switches the
						// text to processing.
						if(message.arg2 == 1){
							owner.progressDialog.setMessage(owner.activity.getString(R.string.prompt_processing));
						}
						owner.progressDialog.setProgress(message.arg1);
					}
				}
				break;
			case 5://sent
				if(owner.sendThread != null){
					owner.exit();
					Toast.makeText(owner.activity, R.string.msg_sent, Toast.LENGTH_SHORT).show();
					owner.activity.finish();
				}
				break;
				}
		} catch (Exception e) {}
	}
}
