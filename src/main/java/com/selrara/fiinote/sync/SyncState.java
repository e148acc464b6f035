/*
 * Runs one upload pass on a thread of its own: syncAll collects the pages of the notes, archive
 * and trash stores whose modified time differs from their last sync record, sends each with
 * syncNote (page, then attachments, then a report), then the changed calendar sheets, and finally
 * stamps lastSyncTime. account.lock guards the account's state throughout, while the network calls
 * run outside it.
 */
package com.selrara.fiinote.sync;

import com.selrara.fiinote.net.CancelChecker;
import com.selrara.fiinote.net.sync.ClipboardController;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.CalendarIndex;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.storage.cloud.NoteSyncInfo;
import com.selrara.fiinote.storage.cloud.SyncEntry;
import com.selrara.fiinote.storage.cloud.SyncRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * One sync pass on its own thread: every page of the notes, archive and trash changed since its last
 * record is uploaded with its attachments, then the changed calendar sheets. current is the pass
 * running or last run; done once it ends. result is 0 or the first failing code.
 */
public final class SyncState extends Thread implements CancelChecker {
	/**
	 * DataFlusher.start sets this; volatile so other threads see the new pass and its done flag
	 * without locking.
	 */
	public static volatile SyncState current;
	public volatile boolean done;
	volatile boolean cancelled;
	/**
	 * Holds 0 when every call succeeded, otherwise the first nonzero code from a note, attachment,
	 * report or calendar call; it is 4 when the pass could not start, was cancelled or threw.
	 */
	public int result;
	/**
	 * Counts notes whose whole syncNote, attachments and report included, returned 0.
	 */
	public int uploaded;

	SyncState() {
		super("FiiNoteSync");
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		try {
			result = syncAll();
		} catch (RuntimeException e) {
			result = 4;
		} finally {
			done = true;
		}
	}

	private int syncAll() {
		CloudAccount account = CloudAccount.getInstance();
		if (account == null)
			return 4;
		CancelChecker checker;
		// The token check and the read of userId and token share one lock hold, so both come from
		// the same session state.
		synchronized (account.lock) {
			if (account.token == null || account.isExpired(2592000000L))
				return 4;
			checker = new SessionChangeCheck(this, account.userId, account.token);
		}
		byte[] tmp = new byte[8192];
		int first = 0;
		ArrayList<NoteEntry> changed = new ArrayList<NoteEntry>();
		// Locks are taken as account.lock, then NoteStorage.lock; holding both lets the page lists
		// and sync records be read together.
		synchronized (account.lock) {
			synchronized (NoteStorage.lock) {
				collect(account, NoteStorage.notesStore(), changed);
				collect(account, NoteStorage.archiveStore(), changed);
				collect(account, NoteStorage.trashStore(), changed);
			}
		}
		// A failing note does not stop the loop. For example, codes 0, 5, 3 give first = 5 and
		// uploaded = 1.
		for (NoteEntry ne : changed) {
			if (checker.isCancelled())
				return 4;
			int rc = syncNote(account, ne, tmp, checker);
			if (rc == 0)
				uploaded++;
			else if (first == 0)
				first = rc;
		}
		CalendarIndex ci = CalendarIndex.getInstance();
		if (ci != null) {
			LinkedList<String> sheets = new LinkedList<String>();
			synchronized (account.lock) {
				ci.collectChanged(account, sheets);
			}
			for (String tag : sheets) {
				if (checker.isCancelled())
					return 4;
				int rc = CalendarSync.syncCalendar(tag, null, tmp, checker);
				if (rc != 0 && first == 0)
					first = rc;
			}
		}
		// A cancelled pass returns before this point. Otherwise lastSyncTime is stamped even after
		// failures, so the next automatic pass waits a full interval; the changed flag is cleared
		// only when every call returned 0.
		synchronized (account.lock) {
			account.lastSyncTime = System.currentTimeMillis();
			if (first == 0)
				account.setChanged(false);
			account.save(false);
		}
		return first;
	}

	// pages whose modified time differs from the last one sent
	private static void collect(CloudAccount account, BookHandle store, ArrayList<NoteEntry> out) {
		if (store == null)
			return;
		for (NoteEntry ne : store.pages.values()) {
			SyncEntry se = account.entries.get(ne.id);
			SyncRecord r = se != null ? se.last() : null;
			// A page with no sync entry or no record also counts as changed.
			if (r == null || r.modified != ne.modified)
				out.add(ne);
		}
	}

	private static int syncNote(CloudAccount account, NoteEntry ne, byte[] tmp, CancelChecker checker) {
		NoteSyncInfo last;
		synchronized (account.lock) {
			// The previous record is read under the lock; the file read and the upload that follow
			// run without it.
			last = NoteSyncInfo.fromRecord(ne.folder, ne.id, account.entries.get(ne.id), account.lastVersion);
		}
		File file = new File(NoteItem.filePath(ne.folder, ne.id));
		// A page whose file is missing is still sent, with note null.
		NoteItem note = file.exists() ? NoteItem.open(ne.folder, ne.id, file, -1, false, false) : null;
		NoteSyncInfo item = NoteSyncInfo.fromPage(ne, note);
		int rc = ClipboardController.uploadNote(item, last, tmp, checker, false);
		if (rc != 0)
			return rc;
		synchronized (account.lock) {
			SyncEntry se = account.entries.get(ne.id);
			SyncRecord r = se != null ? se.last() : null;
			// After a successful upload, the tags sent are copied onto the page's newest record,
			// if it has one.
			if (r != null)
				r.tags = item.tags;
		}
		String[] names = new String[item.attachments.files.size()];
		for (int i = 0; i < names.length; i++) {
			File f = item.attachments.files.get(i);
			names[i] = f.getName();
			// Attachments go one at a time; the first failure returns its code and skips the rest
			// and the report.
			FileUploadResult up = FileUploadResult.upload(f, ne.id, ne.modified, f.lastModified(), f.getName(), tmp, checker);
			if (up.resultCode != 0)
				return up.resultCode;
		}
		// The report lists every attachment name and is sent only after all of them uploaded.
		return SatReporter.report(ne.id, ne.modified, names, tmp, checker);
	}
}
