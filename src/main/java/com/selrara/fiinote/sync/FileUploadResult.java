/*
 * Uploads a file to cloud storage in two steps. First it posts the account, signature, file size,
 * ids, file hash and times as a binary body. parseResponse then yields either an upload URL or,
 * with no URL, the size, status and chunk fields directly. With a URL, the file is streamed there
 * as a multipart POST and the binary reply becomes a new result. The static SyncBase.buf is shared
 * for hashing, file streaming and reading replies.
 */
package com.selrara.fiinote.sync;

import android.os.Build;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.net.CancelChecker;
import com.selrara.fiinote.net.HttpClient;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FileUploadResult extends SyncBase {

	public String url;
	long fileSize;
	public int status;
	public int chunkSize;
	public int chunkCount;
	
	private FileUploadResult(int resultCode){
		this.resultCode=resultCode;
	}	
	
	public static FileUploadResult upload( File file, String pid,long tm, long attm, String resId, byte[] buf, CancelChecker cc){		
		CloudAccount acc=CloudAccount.getInstance();
		if(acc==null){
			return new FileUploadResult(4);
		}			
		// Oversized files or files beyond the account's free space give 998 before any network
		// call; space is checked in whole KB, so a 5,000,000-byte file asks for 4882.
		if(file.length()>Integer.MAX_VALUE || !acc.hasSpaceFor((int)(file.length()/1024))){
			return new FileUploadResult(998);
		}
		String accountId;
		String signature;
		
		// userId and signature are read together under acc.lock so both come from the same
		// session; the rest of the method uses these copies.
		synchronized (acc.lock) {
			accountId=acc.userId;
			signature=acc.getSignature();				
			if(accountId==null || acc.isExpired(2592000000l)){					
				AppSettings.keyStore.log(28, null);
				return new FileUploadResult(4);
			}
		}
		
		
		String hash;
		try {
			hash = HttpClient.hashFile(file, SyncBase.buf);
		} catch (IOException ex) {				
			AppSettings.keyStore.log(39, ex.toString());
			return new FileUploadResult(4);
		}
		
		String boundary="--------------------------2slde3sdls4sd"; 
		String line1="\r\n----------------------------2slde3sdls4sd\r\n";
		String line2="----------------------------2slde3sdls4sd\r\n";
		   
		
		ByteArrayOutputStream output=new ByteArrayOutputStream();			
		try {
			// Layout: zero byte, accountId, signature, length as int, pid, resId, hash, tm, attm;
			// the same values are repeated as form fields in the second step.
			output.write(0);
			ViewUtils.writeString(output, accountId, buf);
			ViewUtils.writeString(output, signature, buf);	
			ViewUtils.writeInt(output, (int)file.length(), buf);
			ViewUtils.writeString(output, pid, buf);
			ViewUtils.writeString(output, resId, buf);
			ViewUtils.writeString(output, hash, buf);
			ViewUtils.writeLong(output, tm, buf);
			ViewUtils.writeLong(output, attm, buf);
		} catch (Exception e) {
		}
		
		byte[] data=output.toByteArray();		
		byte[] reply=HttpClient.post(AppSettings.serverUrl+"/sync/cupload2.jsp", data, cc, SyncBase.buf);
		FileUploadResult result=parseResponse(reply);
		// Code 0 with a URL means the bytes must still be sent; code 0 without a URL skips the
		// transfer and returns the fields parseResponse already read.
		if(result.resultCode==0 && result.url!=null){
			String url=result.url;
			
			if (cc == null || !cc.isCancelled()) {
				HttpURLConnection conn = null;
				OutputStream out = null;
				InputStream in = null;
				FileInputStream fis = null;
				
				try {
					URL url1 = new URL(url);
					conn = (HttpURLConnection) url1.openConnection();// 使用URL连接对象开启一个连接，强制转型为HttpURLConnection
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);	
					conn.setInstanceFollowRedirects(true);
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("connection", "Keep-Alive");
					conn.setRequestProperty("Content-Type", "text/plain");
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
					
					// 首先组拼文本类型的参数
					StringBuilder sb = new StringBuilder();
					sb.append(line2);
					sb.append("Content-Disposition:form-data; name=\"u\"\r\n\r\n").append(
							accountId).append(line1);
					sb.append("Content-Disposition:form-data; name=\"tok\"\r\n\r\n").append(
									signature).append(line1);						
					sb.append("Content-Disposition:form-data; name=\"pid\"\r\n\r\n").append(
							pid).append(line1);
					sb.append("Content-Disposition:form-data; name=\"attid\"\r\n\r\n").append(
							resId).append(line1);
					sb.append("Content-Disposition:form-data; name=\"hash\"\r\n\r\n").append(
							hash).append(line1);
					sb.append("Content-Disposition:form-data; name=\"tm\"\r\n\r\n").append(
							tm).append(line1);	
					sb.append("Content-Disposition:form-data; name=\"attm\"\r\n\r\n").append(
							attm).append(line1);
					sb.append("Content-Disposition:form-data; name=\"file\"; filename=\""+ file.getName() + "\"\r\n");
					sb.append("Content-Type:application/octet-stream\r\n\r\n");
					
					byte[] headerBytes = sb.toString().getBytes("utf-8");// 得到参数的byte[]
					// Closing delimiter: a CRLF ending the file data, then line2 without its
					// trailing CRLF, then "--".
					byte[] endBytes = ("\r\n" + line2.substring(0, line2.length()-2)  + "--\r\n").getBytes("utf-8");// 定义最后数据分隔线
					// The declared length must equal header, file and trailer bytes exactly.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						conn.setFixedLengthStreamingMode(headerBytes.length
							+ file.length() + endBytes.length);
					}
					out = conn.getOutputStream();						
					
					// Cancellation is checked once the stream opens and after each buffer of file
					// data; each case disconnects, logs 29 and returns 4.
					if (cc != null && cc.isCancelled()) {
						conn.disconnect();
						AppSettings.keyStore.log(29, null);
						return new FileUploadResult(4);
					}	
					out.write(headerBytes);
					
					fis = new FileInputStream(file);												
					int len = 0;						
					while ((len = fis.read(SyncBase.buf)) != -1) {	
						out.write(SyncBase.buf, 0, len);
						
						if (cc != null && cc.isCancelled()) {
							conn.disconnect();
							AppSettings.keyStore.log(29, null);
							return new FileUploadResult(4);
						}			
					}													
					fis.close();
					fis = null;
					out.write(endBytes);// 写上传数据的尾部分隔线							
					out.flush();
					out.close();
					
					int code = conn.getResponseCode();
					if (code == 200) {
						in = conn.getInputStream();
						ByteArrayOutputStream bao=new ByteArrayOutputStream();
						int rdLen=0;
						while((rdLen=in.read(SyncBase.buf))!=-1){								
							bao.write(SyncBase.buf, 0, rdLen);
						}
						byte[] respData=bao.toByteArray();
						// The code comes from the decoded reply, and the fields below come from
						// fixed offsets of the raw bytes. fileSize is the long at 3, status is the
						// byte at 11, chunkCount is the int at 12 and chunkSize is the int at 16,
						// so the reply needs at least 20 bytes.
						int rc=readResultCode(ViewUtils.decode(respData, 1));
						FileUploadResult fuResult=new FileUploadResult(rc);
						
						if(rc!=0){
							AppSettings.keyStore.log(42, null);
							return fuResult;
						}
						
						fuResult.fileSize=ViewUtils.getLong(respData, 3);
						fuResult.status=respData[11];
						fuResult.chunkCount=ViewUtils.getInt(respData, 12);
						fuResult.chunkSize=ViewUtils.getInt(respData, 16);
						
						return fuResult;
					} else {
						// An HTTP status other than 200, or any exception during the transfer,
						// returns 3.
						AppSettings.keyStore.log(41, ""+code);
						return new FileUploadResult(3);
					}
					
				} catch (Exception e) {
					if(conn!=null)conn.disconnect();
					AppSettings.keyStore.log(42, e.toString());
					e.printStackTrace();
					return new FileUploadResult(3);
				} finally {
					try {
						if(out!=null)out.close();
					} catch (Exception e) {
					}
					try {
						if(in!=null)in.close();
					} catch (Exception e) {
					}						
					try {
						if(fis!=null)fis.close();
					} catch (Exception e) {
					}
				}
				
			}else{
				AppSettings.keyStore.log(29, null);
				return new FileUploadResult(4);
			}
			
		}else{
			// Reached when the first request fails or sends no URL; the parsed result is returned
			// as is.
			AppSettings.keyStore.log(40,pid);
		}
		return result;
	}




	/**
	 * The payload starts after three bytes; size, status and chunk fields follow only when the URL
	 * string reads as null.
	 */
	private static FileUploadResult parseResponse(byte[] data) {		
		int rc=readResultCode(data);
		if(rc==0){
			byte[] buf=new byte[8];
			FileUploadResult result =new FileUploadResult(rc);
			ByteArrayInputStream bais=null;
			try{
				bais=new ByteArrayInputStream(data);
				bais.skip(3);
				result.url=ViewUtils.readString(bais,buf);				
				if(result.url==null){
					result.fileSize=ViewUtils.readLong(bais,buf);
					result.status=bais.read();
					result.chunkCount=ViewUtils.readInt(bais,buf);
					result.chunkSize=ViewUtils.readInt(bais,buf);
				}
			}catch(Exception ex){				
				ex.printStackTrace();
			}finally{
				try{if(bais!=null)bais.close();}catch(Exception ex){}
			}
			return result;
		}else{
			return new FileUploadResult(rc);
		}
	}
	
}
