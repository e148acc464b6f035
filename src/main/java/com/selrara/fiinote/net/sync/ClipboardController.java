/*
 * Uploads a stored note to the sync server as one binary record of its metadata, with its content
 * and paint bodies sent either inline or in a separate multipart request. uploadNote builds the
 * record as a delta against the previously synced info. It moves a changed body over 307200
 * characters, or one of two bodies that together exceed that, into a multipart post to a URL from
 * requestUploadUrl, and stores the sent versions in the account's SyncEntry before and after
 * posting. uploadNoteData sends the full form through writeNoteFull with only the requested bodies
 * and keeps no records. Both read token and session under account.lock and require the note's
 * modified stamp to match item.modified before and after serialization. Results are int codes: 0
 * for success, 3 for a request that gets no usable reply, 4 for account, state, cancellation or
 * local errors, 5 for an unreadable note file, and other codes from the server reply.
 */
package com.selrara.fiinote.net.sync;

import android.os.Build;

import com.selrara.fiinote.net.CancelChecker;
import com.selrara.fiinote.net.HttpClient;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.storage.cloud.NoteSyncInfo;
import com.selrara.fiinote.storage.cloud.SyncEntry;
import com.selrara.fiinote.storage.cloud.SyncRecord;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.sync.SyncBase;
import com.selrara.fiinote.widgets.Base64Encoder;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

/**
 * Holds only static upload routines; it declares no instance state of its own.
 */
public final class ClipboardController extends SyncBase {

    /**
     * 上传笔记，包括内容或涂鸦的本体数据。
     */
    public static int uploadNote(NoteSyncInfo item, NoteSyncInfo last, byte[] tmp, CancelChecker checker, boolean direct) {
        // Returns 0 on success, 4 when the account, token or note state rules out the upload or
        // local work fails, 5 when an existing note file cannot be loaded, and 3 when no upload
        // URL is obtained. Otherwise it returns what postMultipart or readResultCode gives.
        int ret;
        // The store is resolved before any lock; the checks below compare its entry's modified
        // stamp with item.modified, so the upload describes exactly the version the caller saw.
        BookHandle store = NoteStorage.storeFor(item.bookPath);
        CloudAccount account = CloudAccount.getInstance();
        if(account == null) return 4;

        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        String uploadurl = null;

        String session, token;
        String content = null, paint = null;
        boolean sendcontent = false, sendpaint = false;

        synchronized(NoteStorage.lock) {
            NoteEntry entry = store.find(item.noteId);
            // A missing entry, or an edit made since item was built, ends the upload with 4 before
            // any token is read or file opened.
            if(entry == null || entry.modified != item.modified) {
                AppSettings.keyStore.log(31, item.noteId + ""+(entry==null));
                return 4;
            }
        }

        synchronized (account.lock) {
            //在同步锁中得到操作权鉴权信息
            token = account.token;
            session = account.getSession();
            // 2592000000 is 30 days in milliseconds (30 × 86,400,000); a missing token or an
            // account past that age stops the upload with 4.
            if(token == null || account.isExpired(2592000000L)) {
                AppSettings.keyStore.log(28, null);
                return 4;
            }

            //读取笔记数据
            File notescript = new File(NoteItem.filePath(item.bookPath, item.noteId));
            NoteItem note = NoteItem.open(item.bookPath, item.noteId, notescript, -1, false, false);
            // A null note whose file does not exist is let through, and the record then carries
            // default field values; only an existing file that cannot be opened gives 5.
            if(note == null && notescript.exists()) return 5;

            try {
                // A single zero byte leads the serialized record, before the token and the fields
                // written by writeNoteDelta.
                bytestream.write(0);
                final boolean sendcontentvalue;
                final boolean sendpaintvalue;
                // Without a usable previous record every body counts as changed; otherwise a body
                // counts as changed only when its version differs from last.
                if(last != null && !last.missing) {
                    sendcontentvalue =last.contentVersion != item.contentVersion;
                    sendpaintvalue = last.paintVersion != item.paintVersion;
                } else {
                    sendcontentvalue = true;
                    sendpaintvalue = true;
                }
                content = note != null ? note.getContent() : null;
                paint = note != null ? note.getPaint() : null;
                // _size_1 and _size_2 are character counts; a body over 307200 characters (300 ×
                // 1024) is zeroed so it drops out of the sum check, and if it changed it is moved
                // out of the inline record.
                int _size_1 = content == null ? 0 : content.length();
                int _size_2 = paint == null ? 0 : paint.length();
                if(_size_1 > 307200) { //内容数据过大
                    _size_1 =0;
                    sendcontent = sendcontentvalue;
                }
                if(_size_2 > 307200) { //涂鸦数据过大
                    _size_2 = 0;
                    sendpaint = sendpaintvalue;
                }
                // This branch only runs when each body is at most 307200, since an oversized one
                // was counted as 0 above. Content moves out when it changed and either paint did
                // not change or content is over twice paint; otherwise changed paint moves out.
                // Example: content 200000, paint 150000, both changed: 350000 exceeds the limit,
                // 200000 is not above 300000, so paint goes out and content stays inline.
                if((_size_1 + _size_2) > 307200) {//两个数据的和超出
                    if(sendcontentvalue && (sendpaintvalue==false || _size_1>(_size_2*2))) {
                        sendpaint = false;
                        sendcontent = true;
                    } else if(sendpaintvalue) {
                        sendpaint = true;
                        sendcontent = false;
                    }
                }

                // A body chosen for the separate request is passed as null, while its changed flag
                // still decides whether a version and body slot are written; an unchanged body
                // gets no slot at all.
                writeNoteDelta(bytestream, token, session, item, last, note, tmp,
                        sendcontent ? null : content, sendcontentvalue, sendpaint ? null : paint, sendpaintvalue);

                //如果在写数据过程中笔记被修改过则要丢弃本次同步
                synchronized(NoteStorage.lock) {
                    NoteEntry entry = store.find(item.noteId);
                    if(entry == null || entry.modified != item.modified) {
                        AppSettings.keyStore.log(31, item.noteId + ""+(entry==null));
                        return 4;
                    }
                }
            } catch (Exception e) {
                // Any failure while reading or serializing the note is logged with the note id and
                // returned as 4, so a partial record is never posted.
                AppSettings.keyStore.log(32, item.noteId + e.toString());
                return 4;
            }
        }
        byte[] postdata = bytestream.toByteArray();
        // progress is passed to requestUploadUrl and HttpClient.post as their cancel checker,
        // while postMultipart receives the caller's checker directly.
        UploadCallback progress = new UploadCallback(checker, token, store, item);

        // An upload URL is fetched only when a body travels in its own request; when none is
        // obtained nothing is posted and no sync record is written.
        if(sendcontent || sendpaint) {
            uploadurl = requestUploadUrl(token, session, progress, true);
            if(uploadurl == null) {
                AppSettings.keyStore.log(15, null);
                return 3;
            }
        }

        // A record of the versions about to be sent is appended to the note's SyncEntry and saved
        // before the network call, so the attempt is stored whatever the post returns.
        synchronized(account.lock) {
            SyncEntry entry = account.entries.get(item.noteId);
            if(entry == null) {
                entry = new SyncEntry(null);
                account.entries.put(item.noteId, entry);
            }
            SyncRecord r1 = new SyncRecord();
            r1.modified = item.modified;
            r1.paintVersion = item.paintVersion;
            r1.contentVersion = item.contentVersion;
            entry.addRecord(r1);
            account.save(true);
        }

        if(sendpaint || sendcontent) {
            // The binary record is Base64 encoded to travel as the text field named data, with the
            // moved-out body or bodies as file parts of the same request.
            ret = postMultipart(uploadurl, Base64Encoder.encode(postdata, false), sendcontent ? content : null, sendpaint ? paint : null, checker);
        } else {
            // With every body inline, the raw record is posted to the upload endpoint and the
            // reply decoded by readResultCode.
            ret = readResultCode(HttpClient.post(AppSettings.serverUrl+"/sync/up_2.jsp", postdata, progress, buf));
        }

        if (ret != 0) {
            AppSettings.keyStore.log(16, null);
        } else {
            //要重新读取账号最新的数据
            account = CloudAccount.getInstance();
            // If no account is present any more, 4 is returned even though the server accepted the
            // note.
            if(account == null) return 4;
            synchronized(account.lock) {
                SyncRecord r1 = new SyncRecord();
                // On success the note's map entry is replaced by a new SyncEntry holding only this
                // record, so the entry appended to before the post is no longer in the map.
                SyncEntry entry = new SyncEntry(r1);
                account.entries.put(item.noteId, entry);
                r1.modified = item.modified;
                r1.paintVersion = item.paintVersion;
                r1.contentVersion = item.contentVersion;
                // lastVersion only moves forward: it takes last.serverVersion when direct is set
                // and that value is higher.
                if(last != null && direct && account.lastVersion < last.serverVersion)
                    account.lastVersion = last.serverVersion;
                account.save(true);
            }
        }
        return ret;
    }

    /**
     * Sends a note's full metadata plus, on request, its content and paint bodies in one binary
     * post; it makes the same account, token and modified-stamp checks as uploadNote but writes no
     * sync records.
     */
    public static int uploadNoteData(NoteSyncInfo item, boolean sendcontent, boolean sendpaint, byte[] tmp, CancelChecker checker) {
        int ret;
        BookHandle store = NoteStorage.storeFor(item.bookPath);
        CloudAccount account = CloudAccount.getInstance();
        if(account == null) return 4;

        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();

        String session, token;
        String content = null, paint = null;

        synchronized(NoteStorage.lock) {
            NoteEntry entry = store.find(item.noteId);
            if(entry == null || entry.modified != item.modified) {
                AppSettings.keyStore.log(31, item.noteId + ""+(entry==null));
                return 4;
            }
        }

        synchronized (account.lock) {
            //在同步锁中得到操作权鉴权信息
            token = account.token;
            session = account.getSession();
            if(token == null || account.isExpired(2592000000L)) {
                AppSettings.keyStore.log(28, null);
                return 4;
            }

            //读取笔记数据
            File notescript = new File(NoteItem.filePath(item.bookPath, item.noteId));
            NoteItem note = NoteItem.open(item.bookPath, item.noteId, notescript, -1, false, false);
            // Unlike uploadNote, a note that cannot be opened always gives 5 here, whether or not
            // its file exists.
            if(note == null) return 5;

            try {
                bytestream.write(0);

                // A requested body is dropped and its flag cleared when it is null or longer than
                // 307200 characters; with no separate request here, an oversized body is simply
                // not sent.
                content = sendcontent ? (note != null ? note.getContent() : null) : null;
                if(content == null || content.length() > 307200) {
                    content = null;
                    sendcontent = false;
                }

                paint = sendpaint ? (note != null ? note.getPaint() : null) : null;
                if(paint == null || paint.length() > 307200) {
                    paint = null;
                    sendpaint = false;
                }

                writeNoteFull(bytestream, token, session, item, note, tmp,
                        content, sendcontent, paint, sendpaint);

                //如果在写数据过程中笔记被修改过则要丢弃本次同步
                synchronized(NoteStorage.lock) {
                    NoteEntry entry = store.find(item.noteId);
                    if(entry == null || entry.modified != item.modified) {
                        AppSettings.keyStore.log(31, item.noteId + ""+(entry==null));
                        return 4;
                    }
                }
            } catch (Exception e) {
                AppSettings.keyStore.log(43, item.noteId + e.toString());
                return 4;
            }
        }

        byte[] postdata = bytestream.toByteArray();
        UploadCallback progress = new UploadCallback(checker, token, store, item);
        // The record goes to an endpoint other than uploadNote's inline post, and the server's
        // code is returned without touching the account's sync entries.
        ret = readResultCode(HttpClient.post(AppSettings.serverUrl+"/sync/up2_2.jsp", postdata, progress, buf));
        return ret;
    }

    /**
     * 提交一段文本数据到指定的URL上。
     */
    private static int postMultipart(String url, String data, String content, String paint, CancelChecker checker) {
        // Cancellation is checked before connecting and again before each part is written; each
        // such stop is logged and returns 4, while exceptions and non-200 replies return 3.
        if(checker != null && checker.isCancelled()) {
            AppSettings.keyStore.log(29, null);
            return 4;
        }
        HttpURLConnection conn = null;
        OutputStream dos = null;
        InputStream is = null;
        int ret = 3;

        // Each part starts with two dashes plus this boundary, and fileend closes the body with
        // the boundary followed by two more dashes.
        String newline="\r\n";
        String boundary="--------------------------2slde3sdls4sd";
        String prefix="--";

        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(boundary);
        sb.append(newline);
        sb.append("Content-Disposition:form-data; name=\"data\"");
        sb.append(newline);
        sb.append(newline);
        sb.append(data);
        sb.append(newline);
        byte[] filestart = null;
        byte[] fileend = null;
        try {
            // All pieces are encoded to UTF-8 bytes before connecting, so the exact body length is
            // known for the fixed-length mode.
            filestart = sb.toString().getBytes("utf-8");
            fileend = (newline+"--"+boundary+"--"+newline).getBytes("utf-8");
            int totallen = 0;
            byte[] contentdata = null, paintdata=null;
            if(content != null) {
                // buildMultipart clears and reuses sb, which is harmless because filestart was
                // already taken from it.
                contentdata = buildMultipart(sb, boundary, newline, "content", content);
                totallen += contentdata.length;
            }
            if(paint != null) {
                paintdata = buildMultipart(sb, boundary, newline, "paint", paint);
                totallen += paintdata.length;
            }

            conn = (HttpURLConnection) new URL(url).openConnection();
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
            // setRequestProperty replaces an earlier value for the same key, so the multipart
            // Content-Type carrying the boundary is the one sent.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The declared length is the exact sum of bytes written below: filestart, any
                // content and paint parts, and fileend. Example: 120 + 5000 + 0 + 40 declares
                // 5160; writing a different count makes the stream fail. Below this level the body
                // is sent without a declared length.
                conn.setFixedLengthStreamingMode(totallen + (filestart.length + fileend.length));
            }
            dos = conn.getOutputStream();
            if(checker != null && checker.isCancelled()) {
                AppSettings.keyStore.log(29, null);
                conn.disconnect();
                return 4;
            }
            dos.write(filestart);
            if(content != null) {
                if(checker != null && checker.isCancelled()) {
                    AppSettings.keyStore.log(29, null);
                    conn.disconnect();
                    return 4;
                }
                dos.write(contentdata);
            }
            if(paint != null) {
                if(checker != null && checker.isCancelled()) {
                    AppSettings.keyStore.log(29, null);
                    conn.disconnect();
                    return 4;
                }
                dos.write(paintdata);
            }
            dos.write(fileend);
            dos.flush();
            dos.close();
            dos = null;
            // Closing the output completes the request; getResponseCode then waits for the
            // server's reply within the 30 second read timeout.
            int resp = conn.getResponseCode();
            if(resp == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                int nc;
                // The reply body is read to end of stream into memory and only then decoded by
                // readResultCode.
                do {
                    nc = is.read(buf);
                    if(nc> 0)
                        tmp.write(buf, 0, nc);
                } while(nc != -1);
                ret = readResultCode(tmp.toByteArray());
            } else {
                ret = 3;
            }
        } catch (Exception e) {
            // Any exception, including a connect or read timeout, disconnects the connection and
            // yields 3.
            if (conn != null) conn.disconnect();
            e.printStackTrace();
            ret = 3;
        } finally {
            // The streams are closed here on every path, including the early cancel returns; dos
            // is nulled after its normal close so it is not closed twice.
            if(dos != null) try {dos.close();}catch(Exception _xe){}
            if(is != null) try {is.close();}catch(Exception _xe){}
        }

        return ret;
    }

    /**
     * Builds one file part: a header naming the field by tag with a fresh NoteEntry.newId() file
     * name, an octet-stream content type, then the value as UTF-8. The builder's old contents are
     * discarded first, and no newline follows the value; the caller appends the closing boundary.
     */
    public static byte[] buildMultipart(StringBuilder sb, String boundary, String newline, String tag, String value) throws UnsupportedEncodingException {
        sb.setLength(0);
        sb.append("--");
        sb.append(boundary);
        sb.append(newline);
        sb.append("Content-Disposition:form-data; name=\""+tag+"\"; filename=\""+NoteEntry.newId()+"\"" + newline);
        sb.append("Content-Type:application/octet-stream"+newline + newline);
        sb.append(value);
        return sb.toString().getBytes("utf-8");
    }

    /**
     * 得到用于上传数据的云端接口地址。
     */
    public static String requestUploadUrl(String token, String session, CancelChecker checker, boolean upload) {
        CloudAccount account = CloudAccount.getInstance();
        if(account == null) return null;

        String _server;
        // With directUpload the URL is fixed on the configured server, chosen by upload between
        // the data and template endpoints, and no request is made.
        if(account.directUpload) {
            _server = AppSettings.serverUrl+(upload ? "/sync/upp_2.jsp" : "/sync/uptpl2_2.jsp");
        } else {
            // Otherwise the server is asked for the URL with a zero byte, token, session and a
            // mode byte of 1 for data or 2 for template; write errors on this in-memory stream are
            // ignored.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                output.write(0);
                ViewUtils.writeString(output, token, buf);
                ViewUtils.writeString(output, session, buf);
                output.write(upload ? 1 : 2); //上传数据，或者上传模板
            } catch(Exception e){}

            byte[] apidata = HttpClient.post(AppSettings.serverUrl+"/sync/curl2_2.jsp", output.toByteArray(), checker, buf);
            // A missing or empty reply gives null, which uploadNote turns into 3; any non-empty
            // reply is used as the URL text unchecked.
            if(apidata == null || apidata.length == 0) return null;
            try {
                _server = new String(apidata, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        return _server;
    }

    /**
     * Serializes a note's full metadata in the same field order as writeNoteDelta, so the two
     * differ only in the first time slot, the tag section and the flag bits; the bodies follow
     * only when their send flags are set.
     */
    private static void writeNoteFull(OutputStream output, String token, String session, NoteSyncInfo item, NoteItem note, byte[] tmp, String content, boolean sendcontent, String paint, boolean sendpaint) throws IOException {
        ViewUtils.writeString(output, token, tmp);
        ViewUtils.writeString(output, session, tmp);
        ViewUtils.writeString(output, item.noteId, tmp);
        ViewUtils.writeLong(output, item.modified, tmp);
        // Both time slots carry item.modified; writeNoteDelta puts the previous stamp, or -1, in
        // the first.
        ViewUtils.writeLong(output, item.modified, tmp);
        ViewUtils.writeString(output, note != null ? note.title : null, tmp);
        ViewUtils.writeString(output, NoteStorage.pathTail(item.bookPath), tmp);
        ViewUtils.writeInt(output, item.revision, tmp); //修订版本!
        ViewUtils.writeString(output, item.summary, tmp);
        ViewUtils.writeString(output, note != null ? note.folder : null, tmp);
        ViewUtils.writeInt(output, note != null ? note.size : 0, tmp); //Size mode
        ViewUtils.writeShort(output, (short)(note != null ? note.orientation : -1), tmp);
        // pageNum is written plus one, so the first page is sent as 1 and 0 is left for the case
        // with no note.
        ViewUtils.writeInt(output, note != null ? note.pageNum + 1 : 0, tmp); //Page number
        output.write(note != null ? note.typeCode : 0); //Type
        output.write(note != null ? note.pinned : 0);
        ViewUtils.writeInt(output, note != null ? note.color : 0, tmp);
        output.write(note != null ? note.penWidth : 0);
        ViewUtils.writeInt(output, note != null ? note.penSize : 0, tmp);
        ViewUtils.writeInt(output, note != null ? note.eraserSize : 0, tmp);
        ViewUtils.writeString(output, note != null ? note.thumbnail : null, tmp);
        output.write(note != null ? note.rotation : 0);
        // One byte holds the paper: 0x20 for landscape, otherwise kind shifted left by two plus
        // variant, e.g. kind 3 and variant 1 give 13.
        output.write(note != null ? (note.landscape ? 0x20 : ((note.paperKind << 2) + note.paperVariant)) : 0);
        ViewUtils.writeString(output, note != null ? note.sourceUrl : null, tmp);
        // Bit 0x01 marks starred and 0x02 hidden.
        output.write(((note != null && note.starred) ? 0x01 : 0) + ((note != null && note.hidden) ? 0x02 : 0));
        // OutputStream.write keeps only the low 8 bits; the masks make that explicit, and 0xff is
        // written for text size and line spacing when there is no note.
        output.write(note != null ? (note.getTextSize(0) & 0xff) : 0xff);
        output.write(note != null ? (note.lineSpacing & 0xff) : 0xff);
        output.write(note != null ? note.zoom : 0);
        ViewUtils.writeString(output, note != null ? note.annotations : null, tmp);
        item.attachments.writeTo(output, tmp);
        // item.tags is emptied and a zero tag count is written, so a full upload reports no
        // removed tags.
        item.tags = new String[0];
        ViewUtils.writeShort(output, (short)0, tmp);
        String root = NoteStorage.storeRoot(item.bookPath);
        // Flag byte: 0x01 is always set here; 0x02 and 0x04 come from the book's store root, 0x08
        // archived, 0x10 PDF, 0x20 and 0x40 announce the bodies that follow, 0x80 a bitmap whose
        // id is written right after. Example: an archived note with content only gives 0x01 + 0x08
        // + 0x20 = 0x29.
        int tags = 0x01 + (root=="##trashbox/" ? 0x02 : 0) + (root=="##archive/" ? 0x04 : 0);
        if(note != null && note.archived) tags += 0x08;
        if(note != null && note.hasPdf) tags += 0x10;
        if(sendcontent) tags += 0x20;
        if(sendpaint) tags += 0x40;
        if(note != null && note.hasBitmap) tags += 0x80;
        output.write(tags);
        if(note != null && note.hasBitmap)
            ViewUtils.writeString(output, note.bitmapId, tmp);
        // The second flag byte holds paint, text, images, audio and handwriting in bits 0x01 to
        // 0x10, note.isModified(false) at 0x20 and favorite at 0x40.
        tags = (item.hasPaint ? 0x01 : 0) + (item.hasText ? 0x02 : 0)
                + (item.hasImages ? 0x04 : 0) + (item.hasAudio ? 0x08 : 0)
                + (item.hasHandwriting ? 0x10 : 0) + ((note != null && note.isModified(false)) ? 0x20 : 0);
        if(note != null && note.favorite) tags += 0x40;
        output.write(tags);
        // Each body is preceded by its version number, content before paint, matching the 0x20 and
        // 0x40 bits above.
        if(sendcontent) {
            ViewUtils.writeInt(output, item.contentVersion, tmp);
            ViewUtils.writeString(output, content, tmp);
        }
        if(sendpaint) {
            ViewUtils.writeInt(output, item.paintVersion, tmp);
            ViewUtils.writeString(output, paint, tmp);
        }
    }


    /**
     * Serializes the record relative to last, sending the previous modified stamp and the tags
     * removed since then; sendcontent and sendpaint decide whether body slots are appended, while
     * bits 0x20 and 0x40 follow the version comparison with last.
     */
    private static void writeNoteDelta(OutputStream output, String token, String session, NoteSyncInfo item, NoteSyncInfo last, NoteItem note, byte[] tmp, String content, boolean sendcontent, String paint, boolean sendpaint) throws IOException {
        ViewUtils.writeString(output, token, tmp);
        ViewUtils.writeString(output, session, tmp);
        ViewUtils.writeString(output, item.noteId, tmp);
        // -1 is written when there is no usable previous record, either none or one marked
        // missing.
        ViewUtils.writeLong(output, last == null || last.missing ? -1 : last.modified, tmp);
        ViewUtils.writeLong(output, item.modified, tmp);
        ViewUtils.writeString(output, note != null ? note.title : null, tmp);
        ViewUtils.writeString(output, NoteStorage.pathTail(item.bookPath), tmp);
        ViewUtils.writeInt(output, item.revision, tmp); //修订版本!
        ViewUtils.writeString(output, item.summary, tmp);
        ViewUtils.writeString(output, note != null ? note.folder : null, tmp);
        ViewUtils.writeInt(output, note != null ? note.size : 0, tmp); //Size mode
        ViewUtils.writeShort(output, (short)(note != null ? note.orientation : -1), tmp);
        ViewUtils.writeInt(output, note != null ? note.pageNum + 1 : 0, tmp); //Page number
        output.write(note != null ? note.typeCode : 0); //Type
        output.write(note != null ? note.pinned : 0);
        ViewUtils.writeInt(output, note != null ? note.color : 0, tmp);
        output.write(note != null ? note.penWidth : 0);
        ViewUtils.writeInt(output, note != null ? note.penSize : 0, tmp);
        ViewUtils.writeInt(output, note != null ? note.eraserSize : 0, tmp);
        ViewUtils.writeString(output, note != null ? note.thumbnail : null, tmp);
        output.write(note != null ? note.rotation : 0);
        output.write(note != null ? (note.landscape ? 0x20 : ((note.paperKind << 2) + note.paperVariant)) : 0);
        ViewUtils.writeString(output, note != null ? note.sourceUrl : null, tmp);
        output.write(((note != null && note.starred) ? 0x01 : 0) + ((note != null && note.hidden) ? 0x02 : 0));
        output.write(note != null ? (note.getTextSize(0) & 0xff) : 0xff);
        output.write(note != null ? (note.lineSpacing & 0xff) : 0xff);
        output.write(note != null ? note.zoom : 0);
        ViewUtils.writeString(output, note != null ? note.annotations : null, tmp);
        item.attachments.writeTo(output, tmp);
        HashSet<String> newTags = new HashSet<String>();
        if(note != null) {
            // The note's current tags are collected into newTags and stored on item.tags; with no
            // note, item.tags becomes empty.
            note.collectAttachments(newTags,false,null,true);
            item.tags = newTags.toArray(new String[0]);
        } else item.tags = new String[0];
        //计算被删除的标签数量
        if(last != null && !last.missing) {
            // Tags present in last but absent now are written as removed: a short count, then each
            // name. Example: last {a, b} and now {b, c} write a count of 1 and then a.
            HashSet<String> ttokens = new HashSet<String>();
            for(String ta : last.tags)
                if(!newTags.contains(ta)) ttokens.add(ta);
            String[] arr = ttokens.toArray(new String[0]);

            if(arr != null) {
                ViewUtils.writeShort(output, (short)arr.length, tmp);
                for(int i=0; i<arr.length; i++) {
                    ViewUtils.writeString(output, arr[i], tmp);
                }
            } else ViewUtils.writeShort(output, (short)0, tmp);
            // ttokens is reused to hold all of last.tags for a subset test; last.tagsDirty ends
            // true only when every current tag was already among them, since the true set next is
            // always overwritten by allKnown.
            ttokens.clear();
            last.tagsDirty=true;
            for(String t : last.tags) ttokens.add(t);
            //新标签是否全部包含在旧标签中
            boolean allKnown = true;
            for(String tag : newTags) {
                if(!ttokens.contains(tag)) {
                    allKnown = false;
                    break;
                }
            }
            last.tagsDirty=allKnown;
        } else {
            ViewUtils.writeShort(output, (short)0, tmp);
        }
        String root = NoteStorage.storeRoot(item.bookPath);
        // Bit 0x01 is last.tagsDirty when a usable last exists, else whether the note has no tags;
        // either way it is clear whenever a tag appears that last did not have.
        int tags = (((last != null && !last.missing) ? last.tagsDirty : newTags.isEmpty()) ? 0x01 : 0) + (root=="##trashbox/" ? 0x02 : 0) + (root=="##archive/" ? 0x04 : 0);
        if(note != null && note.archived) tags += 0x08;
        if(note != null && note.hasPdf) tags += 0x10;
        // Unlike the full form, 0x20 and 0x40 come from the version comparison with last, not from
        // the sendcontent and sendpaint arguments.
        if(last == null || last.missing || last.contentVersion != item.contentVersion) tags += 0x20; //当前该笔记要提交内容数据
        if(last == null || last.missing || last.paintVersion != item.paintVersion) tags += 0x40; //当前该笔记要提交涂鸦数据
        if(note != null && note.hasBitmap) tags += 0x80;
        output.write(tags);
        if(note != null && note.hasBitmap)
            ViewUtils.writeString(output, note.bitmapId, tmp);
        tags = (item.hasPaint ? 0x01 : 0) + (item.hasText ? 0x02 : 0)
                + (item.hasImages ? 0x04 : 0) + (item.hasAudio ? 0x08 : 0) + (item.hasHandwriting ? 0x10 : 0) + ((note != null && note.isModified(false)) ? 0x20 : 0);
        if(note != null && note.favorite) tags += 0x40;
        output.write(tags);
        // When uploadNote moved a body into the multipart request, content or paint is null here
        // but its version number is still written.
        if(sendcontent) {
            ViewUtils.writeInt(output, item.contentVersion, tmp);
            ViewUtils.writeString(output, content, tmp);
        }
        if(sendpaint) {
            ViewUtils.writeInt(output, item.paintVersion, tmp);
            ViewUtils.writeString(output, paint, tmp);
        }
    }


}
