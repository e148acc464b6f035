/*
 * Loads pending attachments in the background. Then, if AppSettings holds a pending item, asks the
 * owner to confirm before applying it by its source id and name.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;

final class LoadCallback implements BackgroundTask {
	final EditorTaskHost owner;

	LoadCallback(EditorTaskHost owner) {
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
			owner.confirmAndApplyAttachment(item.sourceId, item.sourceName);
		}
	}
}
