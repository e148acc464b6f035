package com.selrara.fiinote.net.sync;

import com.selrara.fiinote.net.CancelChecker;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.storage.cloud.NoteSyncInfo;

/**
 * Stops a note upload when the pass is cancelled, the account signed in again (other token), or the
 * note was edited after it was read.
 */
final class UploadCallback implements CancelChecker {
	private final CancelChecker checker;
	private final String token;
	private final BookHandle store;
	private final NoteSyncInfo item;

	UploadCallback(CancelChecker checker, String token, BookHandle store, NoteSyncInfo item) {
		this.checker = checker;
		this.token = token;
		this.store = store;
		this.item = item;
	}

	public boolean isCancelled() {
		if (checker != null && checker.isCancelled())
			return true;
		CloudAccount account = CloudAccount.getInstance();
		if (account == null)
			return true;
		synchronized (account.lock) {
			if (token == null || !token.equals(account.token))
				return true;
		}
		synchronized (NoteStorage.lock) {
			NoteEntry ne = store != null ? store.find(item.noteId) : null;
			return ne == null || ne.modified != item.modified;
		}
	}
}
