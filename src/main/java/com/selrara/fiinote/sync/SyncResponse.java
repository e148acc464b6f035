/*
 * Uploads one note's metadata to the sync server, and its body and attachment list when the
 * content changed, then records the result on the cloud account. sync reads the note under
 * DataManager.lock, hashes its attachments and serializes everything with writeNote. It sends the
 * bytes as one raw post or, when the content or paint text is over the inline limit, as a
 * multipart form through postUpload. parseResponse turns the reply into either status, server time
 * and revision, or a token plus names to leave out, which NoteUpdate then uses for the attachment
 * upload.
 */
package com.selrara.fiinote.sync;

import android.os.Build;

import com.selrara.fiinote.net.CancelChecker;
import com.selrara.fiinote.net.NetUtils;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.storage.cloud.NoteEntry;
import com.selrara.fiinote.storage.cloud.SyncEntry;
import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.storage.notebook.NoteHelper;
import com.selrara.fiinote.widgets.Base64Encoder;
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
import java.util.HashMap;
import java.util.HashSet;

public final class SyncResponse extends SyncBase{

	/**
	 * Attachment names sent with a token reply; sync removes them from the set passed to
	 * NoteUpdate.
	 */
	public String[] removedNames;

	public int serverTime;
	public int status;
	public int revision;
	
	/**
	 * Set by parseResponse; null means the reply already carried status, serverTime and revision.
	 */
	private String token;
	
	private SyncResponse(int code){
		this.resultCode = code;
	}
	
	/**
	 * Returns 0 on success and a nonzero code otherwise; cc may be null. Both version checks
	 * against DataManager return before the post when the note was deleted or re-versioned
	 * meanwhile.
	 */
	public static int sync(NoteEntry ne, NoteEntry base, byte[] cfgData, CancelChecker cc){
		CloudAccount ca = CloudAccount.getInstance();
		if(ca == null)
			return 4;
		DataManager dm = DataManager.getInstance();
		if(dm == null)
			return 4;
		
		String ss = null, sc = null;
		String account, device;
		String contentId = null;
		NoteItem content = null;
		final File dir;
		synchronized(DataManager.lock){
			NoteConfig nc = dm.notes.get(ne.id);
			if(nc == null || nc.version != ne.version)
				return 4;
		
			// pending is cleared here and set again only once the .note file loads, so afterwards
			// a true pending means content and contentId are non-null.
			if(ne.pending){
				ne.pending = false;
				dir = nc.getDir();
				//load current content
				if(dir != null){
					String name = dir.getName();
					// Drops the last five characters of the directory name to get the base name of
					// the .note file inside it.
					name = name.substring(0, name.length()-5); 
					File fi = new File(dir,name+".note");
					if(fi.exists()){
						byte[] data = null;
						try {
							data = ViewUtils.readFile(new FileInputStream(fi), null);
						} catch (Exception e) {
							
						}
						if(data != null)
							try{
								content = new NoteItem(null, null, null, null);
								content.load(data, null, -1, false, false, false);
								contentId = NoteHelper.createId();
								ne.pending = true;
							}catch(Exception e){
								content = null;
							}
					}
				}
			}else
				dir = null;
			
		}
		
		HashSet<String> attachNames = new HashSet<String>();
		if(content != null)
			content.collectAttachments(attachNames, false, null, true);
		
		HashMap<String, AttachmentInfo> newAttachments = new HashMap<String, AttachmentInfo>();
		long totalSize = 0;
		for(String att : attachNames){
			// dir is non-null here, because attachments are only collected when content loaded,
			// and that needs a directory.
			File fi = new File(dir.getAbsolutePath()+"/attach/"+att);
			// Skips missing files and any file that would take the running total to
			// Integer.MAX_VALUE, so the later int casts of totalSize and info.size cannot
			// overflow.
			if(!fi.exists() || fi.length()+totalSize >= Integer.MAX_VALUE)
				continue;
			String hash;
			try {
				hash = NetUtils.hashFile(fi, SyncBase.buf);
			} catch (IOException e1) {
				// An attachment that cannot be hashed is left out of the upload instead of failing
				// the sync.
				continue;
			}
			totalSize += fi.length();
			newAttachments.put(att, new AttachmentInfo(att, fi, hash, fi.length()));
		}

		//quota
		if(!ca.hasSpace((int)(totalSize/1024L)))
			return 998;
		
		// Account and device are read under ca.lock so the rest of the upload uses one consistent
		// pair.
		synchronized(ca.lock){
				account = ca.account;
				device = ca.getDeviceId();
				if(account == null || ca.isExpired(2592000000L)){
					AppSettings.keyStore.log(28, null);
					return 4;
				}
		}
		
		
		
		boolean dropContent = false, dropPaint = false;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try{
			// A leading zero byte precedes the serialized note.
			bos.write(0);
			
			if(ne.pending){
				sc = content.getContent();
				ss = content.getPaint();
				// parts over the inline limit are sent with a separate multipart upload
				int sl = sc == null ? 0 : sc.length();
				// Example: 400000 chars of content is dropped and sl becomes 0, so 100000 chars of
				// paint then fits. With content 200000 and paint 150000, the 350000 total is over
				// the limit and 200000 is not more than twice 150000, so paint is dropped instead.
				if(sl > 307200){
					dropContent = true;
					sl = 0;
				}
				int pl = ss == null ? 0 : ss.length();
				if(pl > 307200)
					dropPaint = true;
				else if(sl+pl > 307200){
					if(sl > pl*2)
						dropContent = true;
					else
						dropPaint = true;
				}
			}
			
	
			
			// Dropped parts are written as null here and travel as separate multipart parts in
			// postUpload.
			writeNote(bos, account, device, contentId, ne, base, content, newAttachments, dropContent ? null : sc, dropPaint ? null : ss, cfgData);
	
			// Rechecks the version after serializing, since the note may have been edited while
			// the lock was released.
			synchronized (DataManager.lock) {
				NoteConfig nc = dm.notes.get(ne.id);
				if(nc == null || nc.version != ne.version)
					return 4;
			}
	
		}catch(IOException ex){
			// whatever was written so far is still sent
		}
		
		byte[] bsa = bos.toByteArray();
		// Wraps cc so the network calls also stop once the note is deleted or its version changes.
		SyncCancelCheck ner = new SyncCancelCheck(cc, dm, ne);
		String uploadUrl;
		// An upload URL is requested only when a part was dropped; without one the sync ends with
		// 3.
		if(!dropContent && !dropPaint)
			uploadUrl = null;
		else{
			uploadUrl = SyncUploader.requestUploadUrl(account, device, ner, false);
			if(uploadUrl == null)
				return 3;
		}
		
		// Marks ne.version on the note's SyncEntry, creating one with 0 if absent, and saves the
		// account before the request goes out.
		synchronized(ca.lock){
			SyncEntry se = ca.syncEntries.get(ne.id);
			if(se == null){
				se = new SyncEntry(0);	
				ca.syncEntries.put(ne.id, se);
			}
			
			se.markSynced(ne.version);
			ca.save(true);
		}
		// With a dropped part, the raw payload is Base64-encoded into the data field of a
		// multipart post; otherwise the bytes are posted directly to the sync endpoint. postUpload
		// checks cc, not ner.
		SyncResponse sr = (dropContent || dropPaint) ? SyncResponse.postUpload(uploadUrl, Base64Encoder.encode(bsa, false), dropContent ? sc : null, dropPaint ? ss : null, cc) : parseResponse(NetUtils.post(AppSettings.serverUrl+"/sync/utpl2_2.jsp", bsa, ner, SyncBase.buf));
		if(sr.resultCode != 0)
			return sr.resultCode;

		
		// A token means attachments must follow through NoteUpdate, minus the names the server
		// returned. With a token and no new attachments, nothing is done here.
		if(!newAttachments.isEmpty() || sr.token == null){
			if(sr.token == null){
				synchronized (ca.lock) {
					ca.lastStatus = sr.status;
					ca.lastServerTime = sr.serverTime;
					ca.lastRevision = sr.revision;
					ca.dirty = true;
				}
			}else{
				if(sr.removedNames != null){
					for(String n : sr.removedNames)
						newAttachments.remove(n);
				}
				
				NoteUpdate x = NoteUpdate.update(sr.token, ne.id, contentId, newAttachments.values().toArray(new AttachmentInfo[0]), ner);
				if(x.resultCode != 0)
					return x.resultCode;
				
				synchronized (ca.lock) {
					ca.lastStatus = x.status;
					ca.lastServerTime = x.serverTime;
					ca.lastRevision = x.revision;
					ca.dirty = true;
				}
			}
		}
		
		// The account instance is fetched again, and the sync fails with 4 if none is available
		// now.
		ca = CloudAccount.getInstance();
		if(ca == null)
			return 4;
		
		synchronized(ca.lock){
			// A fresh SyncEntry for ne.version replaces the one marked before the request.
			ca.syncEntries.put(ne.id, new SyncEntry(ne.version));
			if(base != null){
				// highestRevision only grows; a lower base revision leaves it unchanged.
				if(ca.highestRevision < base.revision)
					ca.highestRevision = base.revision;
			}
			ca.save(true);
		}
		
		// sr.resultCode is 0 at this point.
		return sr.resultCode;
	}
	
	/**
	 * Sends data as the first form field, then the optional content and paint parts, and parses
	 * the reply; returns 4 when cancelled and 3 on a non-200 status or any exception.
	 */
	private static SyncResponse postUpload(String url, String data, String content, String paint, CancelChecker cc){
		SyncResponse sr = null;
		
		OutputStream output = null;
		InputStream input = null;
		
		if(cc != null && cc.isCancelled()){
			AppSettings.keyStore.log(29, null);
			return new SyncResponse(4);
		}
		
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
	        connection.setRequestMethod("POST");
	        connection.setRequestProperty("connection", "Keep-Alive");
	        connection.setRequestProperty("Content-Type", "text/plain");
	        connection.setRequestProperty("Charset", "UTF-8");
	        
	        String BOUNDARY = "--------------------------2slde3sdls4sd";
	        String MULTIPART_FROM_DATA = "multipart/form-data";//内容类型
			
			connection.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + "; boundary=" + BOUNDARY);
			
			final String CRLF = "\r\n";//换行
			final String PREFIX = "--"; //前缀
			
			StringBuilder sb = new StringBuilder();
			sb.append(PREFIX);
			sb.append(BOUNDARY);
			sb.append(CRLF);
			sb.append("Content-Disposition:form-data; name=\"data\""+ CRLF +CRLF);
			sb.append(data);
			sb.append(CRLF);
			
			byte[] bytes = sb.toString().getBytes("utf-8");
			// Closing boundary, written after all parts.
			byte[] bytes_end = (CRLF + "--"+ BOUNDARY +"--"+ CRLF).getBytes("utf-8");
			
			
			byte[] bcontent = null, bpaint = null;
			int l = 0;
			if(content != null){
				bcontent = SyncUploader.buildMultipart(sb, BOUNDARY,CRLF, "content", content);
				l += bcontent.length;
			}
			if(paint != null){
				bpaint = SyncUploader.buildMultipart(sb, BOUNDARY,CRLF, "paint", paint);
				l += bpaint.length;
			}
			
		
			// Fixed-length streaming needs the exact byte count of the data part, both optional
			// parts and the closing boundary.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				connection.setFixedLengthStreamingMode(bytes.length + bytes_end.length+l);
			}
			
			output = connection.getOutputStream();

			// Cancellation is checked after connecting and before each part, disconnecting so the
			// body is left unfinished.
			if(cc != null && cc.isCancelled()){
				AppSettings.keyStore.log(29, null);
				connection.disconnect();
				return new SyncResponse(4);
			}
			
			output.write(bytes);
			
			if(content != null){
				if(cc != null && cc.isCancelled()){
					AppSettings.keyStore.log(29, null);
					connection.disconnect();
					return new SyncResponse(4);
				}
				output.write(bcontent);
			}
			
			if(paint != null){
				if(cc != null && cc.isCancelled()){
					AppSettings.keyStore.log(29, null);
					connection.disconnect();
					return new SyncResponse(4);
				}
				output.write(bpaint);
			}
				
			output.write(bytes_end);
	
			output.flush();
			output.close();
			
	        if (connection.getResponseCode() == 200) {
	        	input = connection.getInputStream();
	            ByteArrayOutputStream bos = new ByteArrayOutputStream();
	            int n_byte;
	            
	            // Reads into the shared buf until end of stream, keeping every chunk.
	            do{
	            	n_byte = input.read(buf);
	            	if(n_byte > 0)
	            		bos.write(buf, 0, n_byte);
	            }while(n_byte != -1);
	            sr = parseResponse(bos.toByteArray());
	            
	        }else
	        	sr = new SyncResponse(3);
	        
		} catch (Exception e) {
			if(connection != null)
				connection.disconnect();
			
			e.printStackTrace();
			return new SyncResponse(3);
		}finally{
			if(output != null)
				try {
					output.close();
				} catch (Exception e) {
				}
			if(input != null)
				try {
					input.close();
				} catch (Exception e) {
				}
		}
		return sr;
	}
	
	/**
	 * Field order here is the wire format; reordering or skipping a write shifts every later
	 * field. pt, no, cs and ps are read only when ne.pending is true.
	 */
	private static void writeNote(OutputStream os, String account, String device, String pt, NoteEntry ne, NoteEntry ob, NoteItem no, 
			HashMap<String, AttachmentInfo> newAttachments ,String cs, String ps, byte[] cfg) throws IOException{
		ViewUtils.writeString(os, account, cfg);
		ViewUtils.writeString(os, device, cfg);
		
		ViewUtils.writeString(os, ne.id, cfg);
		// Base version, or -1 when there is no base or it was deleted.
		ViewUtils.writeLong(os, ob == null || ob.deleted ? -1L : ob.version, cfg);
		ViewUtils.writeLong(os, ne.version, cfg);
		ViewUtils.writeLong(os, ne.created, cfg);
		
		// Example: a locked, archived, non-pending note gives 2 | 0x10 = 0x12.
		int flag = ne.pending ? 1 : 0;
		if(ne.locked)
			flag |= 2;
		if(ne.favoriteMode == 1)
			flag |= 4;
		if(ne.archiveMode == 1)
			flag |= 0x10;
		if(ne.shareMode == 1)
			flag |= 0x20;
		
		os.write(flag);
		
		ViewUtils.writeLong(os, ne.modified, cfg);
		ViewUtils.writeShort(os, (short)ne.category, cfg);
		// Group index is shifted up by one, so -1 is written as 0.
		ViewUtils.writeInt(os, ne.groupIndex+1, cfg);
		
		os.write(ne.viewMode);
		
		ViewUtils.writeString(os, ne.title, cfg); 
		
		
		os.write(ne.iconType);
		
		ViewUtils.writeString(os, ne.summary, cfg);
		ViewUtils.writeLong(os, ne.startTime, cfg);
		ViewUtils.writeLong(os, ne.endTime, cfg);
		
		// Style and color share one byte: style 3 with color 1 gives 13. OutputStream.write keeps
		// only the low eight bits.
		os.write((ne.paletteStyle<<2) + ne.paletteColor);
		
		ViewUtils.writeString(os, ne.tags, cfg);
		
		flag = ne.starred ? 1 : 0;
		
		if(ne.hasAlarm)
			flag |= 2;
		
		os.write(flag);
		
		os.write(ne.trashState&0xff);
		os.write(ne.trashFlags&0xff);
		
		ViewUtils.writeLong(os, ne.syncRevision, cfg);
		
		// This block repeats the metadata as loaded from the .note file, then the content, paint
		// and attachment list.
		if(ne.pending){
			ViewUtils.writeString(os, pt, cfg);
			
			NoteItem no2 = no;
			
			ViewUtils.writeLong(os, no2.createTime, cfg);
			ViewUtils.writeLong(os, no2.modified, cfg);
			ViewUtils.writeLong(os, no2.openTime, cfg);
			
			ViewUtils.writeLong(os, no2.modified, cfg);
			ViewUtils.writeShort(os, (short)no2.category, cfg);
			ViewUtils.writeInt(os, no2.groupIndex+1, cfg);
			
			os.write(no2.viewMode);
			os.write(no2.layoutMode);
				
			ViewUtils.writeString(os, no2.title, cfg);
			
			os.write(no2.iconType);
			
			ViewUtils.writeString(os, no2.summary, cfg);
			
			ViewUtils.writeLong(os, no2.startTime, cfg);
			ViewUtils.writeLong(os, no2.endTime, cfg);
			
			os.write(no2.noteFlags);

			// A custom palette is written as 32 in place of the packed style and color.
			os.write(no2.customPalette ? 32 : (no2.paletteStyle<<2) + no2.paletteColor);
			
			ViewUtils.writeString(os, no2.tags, cfg);
			
			flag = no2.starred ? 1 : 0;
			
			if(no2.hasAlarm)
				flag |= 2;
			
			os.write(flag);
			
			os.write(no2.trashState&0xff);
			os.write(no2.trashFlags&0xff);
			
			os.write(no2.attachCount);
			
			ViewUtils.writeLong(os, no2.syncRevision, cfg);
			
			// Bit 1 is set when there are no new attachments to upload.
			flag = (newAttachments.isEmpty() ? 1 : 0) ;
			
			if(no2.encrypted)
				flag |= 2;
			if(no2.hidden)
				flag |= 8;
			
			os.write(flag);
			
			ViewUtils.writeString(os, cs, cfg);
			
			ViewUtils.writeString(os, ps, cfg);
			// A short count, then one name, hash and size triple per attachment; size fits in an
			// int because the gathering loop keeps the total below Integer.MAX_VALUE.
			ViewUtils.writeShort(os, (short)newAttachments.size(), cfg);
			
			for(AttachmentInfo info : newAttachments.values()){
				ViewUtils.writeString(os, info.name, cfg);
				ViewUtils.writeString(os, info.hash, cfg);
				ViewUtils.writeInt(os, (int)info.size, cfg);
			}
		}
		
		
		
	}
	
	
	/**
	 * A nonzero code from readResultCode returns at once with no other fields set. A parse failure
	 * is only printed, leaving a code-0 response holding whatever fields were read.
	 */
	private static SyncResponse parseResponse(byte[] data){
		int code = readResultCode(data);
		if(code != 0)
			return new SyncResponse(code);
		
		SyncResponse sr = new SyncResponse(code);

		InputStream is = null;
		byte[] buffer = new byte[8];
		try {
			is = new ByteArrayInputStream(data);
			// Skips the three header bytes covered by readResultCode.
			is.skip(3);
			sr.token = ViewUtils.readString(is, buffer);
			if(sr.token == null){
				sr.status = is.read();
				sr.serverTime = ViewUtils.readInt(is, buffer);
				sr.revision = ViewUtils.readInt(is, buffer);
			}else{
				// A count of zero or less leaves removedNames null.
				int n = ViewUtils.readShort(is, buffer);
				if(n > 0){
					sr.removedNames = new String[n];
					for(int i=0;i<n;i++)
						sr.removedNames[i] = ViewUtils.readString(is, cfg);
				}
			}
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			if(is != null)
				try {
					is.close();
				}catch(Exception ex) {
					
				}
		}
		
		return sr;
	}

}
