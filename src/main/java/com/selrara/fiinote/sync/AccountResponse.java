/*
 * Builds the binary register and login requests, posts them to the sync servers and decodes the
 * reply into a public account record. Each request starts with a zero byte followed by
 * length-encoded values written through ViewUtils. It is sent with HttpClient.post, and the reply
 * goes to parseResponse. parseResponse fills the fields only when readResultCode gives 0, and
 * otherwise returns an object carrying just that code.
 */
package com.selrara.fiinote.sync;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.net.CancelChecker;
import com.selrara.fiinote.net.HttpClient;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class AccountResponse extends SyncBase {
	
	public String accountId;
	public int level;
	public boolean verified;
	public boolean premium;
	public boolean locked;
	public String email;
	public String alias;
	public String displayName;
	public int deviceLimit;
	public long expireTime;
	public String signature;
	
	public int storageUsed;
	public int storageLimit;
	public int noteCount;
	public int fileCount;	
	public int syncVersion;
	
	/**
	 * Set once the IP check answers "0" and never reset, so later register calls with
	 * checkIpStatus skip the check for the rest of the process.
	 */
	private static boolean ipChecked;
		
	private AccountResponse(int resultCode){
		this.resultCode=resultCode;
	}
	
	/**
	 * repeated is used as an index into AppSettings.serverHosts for the register post, so it must
	 * be in range; the IP check always uses entry 1.
	 */
	public static AccountResponse register(int repeated, String email,String passhash,String regCode,boolean checkIpStatus,CancelChecker cc){
		
		if(checkIpStatus && !ipChecked){
			byte[] data=HttpClient.post("https://"+AppSettings.serverHosts[1]+"/pub/checkip.jsp", null, null, buf);
			if(data!=null){
				String rs=new String(data).trim();
				// A reply of "1" returns code 105 without posting the registration; a null reply
				// or any text other than "0" or "1" leaves ipChecked false, so the check runs
				// again next call.
				if("1".equals(rs)){
					return new AccountResponse(105);
				}else if("0".equals(rs)){
					ipChecked=true;
				}
			}
		}
		
		ByteArrayOutputStream output=new ByteArrayOutputStream();
		// Wire order: zero byte, email, passhash, regCode, a second zero byte, language, country,
		// OS version, OS name.
		try{			
			output.write(0);
			ViewUtils.writeString(output, email, buf);
			ViewUtils.writeString(output, passhash, buf);
			ViewUtils.writeString(output, regCode, buf);
			output.write(0);
			ViewUtils.writeString(output, AppSettings.languageCode, buf);
			ViewUtils.writeString(output, AppSettings.countryCode, buf);
			
			String verRel=ViewUtils.getOsVersion();
			String osName=ViewUtils.getOsName();
			ViewUtils.writeString(output, verRel, buf);
			ViewUtils.writeString(output, osName, buf);
		} catch (IOException e) {
		}
		
		byte[] data=output.toByteArray();		
		byte[] reply=HttpClient.post("https://"+AppSettings.serverHosts[repeated]+"/sync/register.jsp", data, cc, buf);
		AccountResponse result=parseResponse(reply);
		return result;
		
	}
	
	
	public static AccountResponse login(String email,String passhash,String regCode,CancelChecker cc){
		
		ByteArrayOutputStream output=new ByteArrayOutputStream();
		
		try{
			output.write(0);
			ViewUtils.writeString(output, email, buf);
			ViewUtils.writeString(output, passhash, buf);
			ViewUtils.writeString(output, regCode, buf);
			// Stored sync versions are sent only when the cached account belongs to this email;
			// otherwise four zero longs are written, so another user starts from version 0.
			CloudAccount cacc=CloudAccount.getInstance();
			byte[] buf=new byte[8];
			if(cacc!=null && cacc.userId!=null && cacc.userId.equals(email)){
				ViewUtils.writeLong(output, cacc.accountVersion,buf);	
				ViewUtils.writeLong(output, cacc.noteVersion,buf);
				ViewUtils.writeLong(output, cacc.fileVersion,buf);	
				ViewUtils.writeLong(output, cacc.settingsVersion,buf);					
			}else{
				ViewUtils.writeLong(output, 0,buf);	
				ViewUtils.writeLong(output, 0,buf);
				ViewUtils.writeLong(output, 0,buf);	
				ViewUtils.writeLong(output, 0,buf);					
			}
			
		} catch (IOException e) {
		}
		
		byte[] data=output.toByteArray();
		byte[] reply=HttpClient.post("https://"+AppSettings.serverHost+"/sync/login.jsp", data, cc, buf);
		AccountResponse result=parseResponse(reply);
		
		// Codes 999 and 3 trigger one retry of the same body on the other host: index 0 if
		// serverHost equals serverHosts[1], else index 1. The retry wins only if it returns 0, so
		// a failed retry still reports the first code.
		if((result.resultCode==999 || result.resultCode==3)){
			int idx=AppSettings.serverHost.equals(AppSettings.serverHosts[1])?0:1;	// try another server			
			byte[] reply1=HttpClient.post("https://"+AppSettings.serverHosts[idx]+"/sync/login.jsp", data, cc, buf);
			AccountResponse result1=parseResponse(reply1);
			if(result1.resultCode==0){
				return result1;
			}
		}		
		
		return result;
		
	}


	private static AccountResponse parseResponse(byte[] data) {		
		int rc=readResultCode(data);
		if(rc==0){
			byte[] buf=new byte[8];
			AccountResponse result =new AccountResponse(rc);
			ByteArrayInputStream bais=null;
			try{
				bais=new ByteArrayInputStream(data);
				bais.skip(3);
				result.accountId=ViewUtils.readString(bais, buf);
				result.level=bais.read();
				result.storageLimit=ViewUtils.readInt(bais,buf);
				result.storageUsed=ViewUtils.readInt(bais, buf);
				result.fileCount=ViewUtils.readInt(bais, buf);
				result.noteCount=ViewUtils.readInt(bais, buf);
				
				result.syncVersion=ViewUtils.readInt(bais, buf);		
				
				// Bits: 1 premium, 2 verified, 4 locked, 8 an extra block follows, 16 a typed int
				// follows. For example flags 11 (1+2+8) gives premium and verified, not locked,
				// and reads alias through signature.
				int flags=bais.read();		
				result.premium=(flags&1)==1;
				result.verified=(flags&2)==2;
				result.locked=(flags&4)==4;
				
				result.email=ViewUtils.readString(bais, buf);
				if((flags&8)==8){
					result.alias=ViewUtils.readString(bais, buf);
					result.displayName=ViewUtils.readString(bais, buf);
					result.expireTime=ViewUtils.readLong(bais,buf);
					result.signature=ViewUtils.readString(bais,buf);
				}				
				if((flags&16)==16){
					// Only type 1 is kept, as deviceLimit; the int is read for any type.
					int ct=bais.read();
					int val=ViewUtils.readInt(bais,buf);
					if(ct==1){
						result.deviceLimit=val;
					}
				}
					
				
			}catch(Exception ex){				
				ex.printStackTrace();
			}finally{
				try{if(bais!=null)bais.close();}catch(Exception ex){}
			}
			return result;
		}else{
			return new AccountResponse(rc);
		}
	}

}
