/*
 * Reports a page id, a time and a list of resource ids to the sync server and returns the server's
 * result code. It reads the account identity under the account lock, encodes the request with
 * ViewUtils and reads the reply code through readResultCode.
 */
package com.selrara.fiinote.sync;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.net.CancelChecker;
import com.selrara.fiinote.net.HttpClient;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class SatReporter extends SyncBase{
	
	public static int report( String pid,long tm,String[] resIds, byte[] buf,CancelChecker cc){
		// 4 is returned unchanged when there is no account or user id, or isExpired reports true.
		int result=4;
		CloudAccount acc=CloudAccount.getInstance();
		if(acc!=null){
			String accountId;
			String signature;
			synchronized (acc.lock) {
				accountId=acc.userId;
				signature=acc.getSignature();
				if(accountId==null || acc.isExpired(2592000000l)){					
					AppSettings.keyStore.log(28, null);
					return result;
				}
			}			
			
			ByteArrayOutputStream output=new ByteArrayOutputStream();			
			try {
				output.write(0);
				ViewUtils.writeString(output, accountId, buf);
				ViewUtils.writeString(output, signature, buf);				
				ViewUtils.writeString(output, pid, buf);
				ViewUtils.writeLong(output, tm, buf);
				// The id count goes out as a 16-bit value before the ids; a null array is sent as
				// count 0, like an empty one.
				if(resIds!=null){
					ViewUtils.writeShort(output, (short)resIds.length, buf);
					for(int i=0;i<resIds.length;i++){
						ViewUtils.writeString(output, resIds[i], buf);
					}
				}else{
					ViewUtils.writeShort(output, (short)0, buf);
				}
			} catch (IOException e) {
			}
			
			byte[] data=output.toByteArray();		
			byte[] reply=HttpClient.post(AppSettings.serverUrl+"/sync/sat.jsp", data, cc, SyncBase.buf);
			result = readResultCode(reply);
		}
		return result;		
	}
		
}
