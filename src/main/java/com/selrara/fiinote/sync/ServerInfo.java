/*
 * Decodes a server description reply. When readResultCode gives 0 it reads name, URL, region,
 * timestamp and message in that order; otherwise it returns an object holding only the code.
 */
package com.selrara.fiinote.sync;

import com.selrara.fiinote.widgets.ViewUtils;

import java.io.ByteArrayInputStream;

public final class ServerInfo extends SyncBase {
	
	public String serverName;
	public String serverUrl;
	public String region;
	public long timestamp;	
	public String message;
	
	private ServerInfo(int resultCode){
		this.resultCode=resultCode;
	}	
	
	public static ServerInfo parse(byte[] data) {		
		int rc=readResultCode(data);
		if(rc==0){
			byte[] buf=new byte[8];
			ServerInfo result =new ServerInfo(rc);
			ByteArrayInputStream bais=null;
			try{
				bais=new ByteArrayInputStream(data);
				// Fields start after three leading bytes; a short or malformed reply leaves later
				// fields null or 0 while the code stays 0.
				bais.skip(3);
				
				result.serverName=ViewUtils.readString(bais, buf);
				result.serverUrl=ViewUtils.readString(bais, buf);
				result.region=ViewUtils.readString(bais, buf);
				result.timestamp=ViewUtils.readLong(bais,buf);
				result.message=ViewUtils.readString(bais,buf);
				
			}catch(Exception ex){				
				ex.printStackTrace();
			}finally{
				try{if(bais!=null)bais.close();}catch(Exception ex){}
			}
			return result;
		}else{
			return new ServerInfo(rc);
		}
	}

}
