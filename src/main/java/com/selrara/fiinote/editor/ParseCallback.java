/*
 * Does the same background load as LoadCallback, but prepares and applies the pending item's
 * attachment directly, with no confirmation; the returned true is never read.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;

final class ParseCallback implements BackgroundTask {
	final EditorTaskHost owner;

	ParseCallback(EditorTaskHost owner) {
		this.owner = owner;
	}

	@Override
	public Object doInBackground() {
		owner.loadPendingAttachments();
		return true;
	}

	@Override
	public void onPostExecute(Object result) {
		NoteItem item = AppSettings.pendingItem;
		if(item != null) {
			owner.apply(owner.prepareAttachment(item.sourceId, item.sourceName));
		}
	}
}
