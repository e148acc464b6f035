/*
 * Fills in a TransferInfo off the UI thread before a send: local address, the account token as
 * receiver, the current time, version, each entry's size and digest, then key and iv.
 * onPostExecute judges the result by request.key, not by the returned Boolean, so any early
 * return, or a failure inside computeKeys, ends in the network-error toast and closes the
 * activity.
 */
package com.selrara.fiinote.editor;

import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.transfer.FileInfo;
import com.selrara.fiinote.transfer.TransferInfo;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.UnsupportedEncodingException;

final class PrepareSendTask implements BackgroundTask {
	final TransferInfo request;
	final Send2PC activity;
	
	PrepareSendTask(TransferInfo _request, Send2PC _activity) {
		request = _request;
		activity = _activity;
	}

	private Boolean prepare(){
		if(request.key == null){
			CloudAccount accnt = CloudAccount.getInstance();
			if(accnt == null){
				return Boolean.FALSE;
			}
			
			request.sender = ViewUtils.getLocalAddress();
			if(request.sender == null){
				return Boolean.FALSE;
			}
			
			String token;
			// Token and expiry are read under the account lock, so both come from the same state.
			synchronized (accnt.lock) {
				token = accnt.token;
				if(token == null || accnt.isExpired(2592000000L)){
					return Boolean.FALSE;
				}
			}
			request.receiver = token;

			// Advanced here, so the header that UdpSendThread later builds uses a fresh sequence.
			PcSendDialog.nextSequence();
			
			request.totalSize = System.currentTimeMillis();
			// 1: text only, 5: too many files to carry their digests, 2: files with digests
			request.version = request.files[0].file == null ? 1 : 1439 < request.files.length * 20 ? 5 : 2;
			if(request.version != 1){
				for(FileInfo f : request.files){
					f.digest = ViewUtils.fileDigest(f.file);
					f.size = (int)f.file.length();
				}
			}else{
				request.files[0].digest = ViewUtils.textDigest(request.files[0].title);
				try {
					// Size counts UTF-8 bytes, so a two-byte character counts as 2.
					request.files[0].size = request.files[0].title.getBytes("UTF-8").length;
				} catch (UnsupportedEncodingException e1) {
					request.files[0].size = request.files[0].title.getBytes().length;
				}
			}
			
			PcSendDialog.computeKeys(request, request.receiver, request.totalSize, request.sender, request.version, request.files);
		}		
		return Boolean.TRUE;
	}
	
	@Override
	public final Object doInBackground() {
		return prepare();
	}

	@Override
	public final void onPostExecute(Object result) {
		if(request.key == null){
			Toast.makeText(activity, R.string.prompt_err_network, Toast.LENGTH_SHORT).show();
			activity.finish();
		}else{
			new PcSendDialog(activity, request).show();
		}
	}
}
