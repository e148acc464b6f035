/*
 * Uploads one calendar document to the sync server. It copies the account token and session under
 * the account lock, then loads the document text and its modification time under the index lock.
 * These values and a version are written into one byte buffer with secKey. The account's entry for
 * the tag is stamped with that time before posting, and on a zero result the entry is replaced and
 * lastVersion is raised.
 */
package com.selrara.fiinote.sync;

import com.selrara.fiinote.net.CancelChecker;
import com.selrara.fiinote.net.HttpClient;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.CalendarDoc;
import com.selrara.fiinote.storage.CalendarIndex;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.storage.cloud.SyncEntry;
import com.selrara.fiinote.storage.cloud.SyncRequest;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class CalendarSync extends SyncBase {

	public static int syncCalendar(String tag, SyncRequest request, byte[] secKey, CancelChecker cancelChecker) {
		CloudAccount ca = CloudAccount.getInstance();
		if (ca == null) return 4;
		CalendarIndex ci = CalendarIndex.getInstance();
		if (ci == null) return 4;
		String key;
		String session;
		synchronized (ca.lock) {
			key = ca.token;
			session = ca.getSession();
			// 30 days in milliseconds
			if (key == null || ca.isExpired(2592000000L)){
				AppSettings.keyStore.log(28, null);
				return 4;
			}
		}
		CalendarDoc doc;
		long mt;
		String content;
		synchronized (ci.lock){
			doc= new CalendarDoc(tag);
			// A load failure returns 5 before any network call or account change.
			if(!doc.loadFile(null)){
				return 5;
			}
			mt= ci.getModified(tag);
			content= doc.toText();
		}
		ByteArrayOutputStream out= new ByteArrayOutputStream();
		try {
			out.write(0);
			ViewUtils.writeString(out, key, secKey);
			ViewUtils.writeString(out, session, secKey);
			ViewUtils.writeString(out, tag, secKey);
			// Sends -1 when there is no request or only new items are wanted, otherwise the
			// request's version.
			ViewUtils.writeLong(out, request== null|| request.newOnly?-1L:request.version, secKey);
			ViewUtils.writeLong(out, mt, secKey);
			ViewUtils.writeString(out, content, secKey);
		} catch (IOException ignored) {
		}
		byte[] data = out.toByteArray();
		synchronized (ca.lock) {
			SyncEntry se = ca.files.get(tag);
			if (se == null) {
				se = new SyncEntry(0L);
				ca.files.put(tag, se);
			}
			// The entry is saved with mt before posting, so it persists even if the post fails.
			se.setVersion(mt);
			ca.save(true);
		}
		int response = SyncBase.readResultCode(HttpClient.post(AppSettings.serverUrl + "/sync/ucal.jsp", data, cancelChecker, buf));
		if (response == 0) {
			CloudAccount ca2 = CloudAccount.getInstance();
			if (ca2 == null) return 4;

			synchronized (ca2.lock) {
				ca2.files.put(tag, new SyncEntry(mt));
				// Only raises lastVersion: with 7 stored, a maxVersion of 9 gives 9, while 5
				// leaves 7.
				if (request!=null && ca2.lastVersion< request.maxVersion)
					ca2.lastVersion= request.maxVersion;
				ca2.save(true);
			}
		}
		return response;
	}
}
