/*
 * Performs the web viewer's menu actions on the page's last URL: opening it, creating URL notes,
 * copying it, and page navigation.
 */
package com.selrara.fiinote.editor;

import android.content.Context;
import android.net.Uri;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.UrlNoteDialog;
import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.widgets.ViewUtils;

final class MhtMenuCallback implements DropdownListener {
    final MhtViewer viewer;
    MhtMenuCallback(MhtViewer viewer) {
        this.viewer = viewer;
    }
	@Override
	public final boolean onItemClick(int id) {
		// Ids arrive one-based and are shifted down, so item 1 opens the URL, 2 and 3 open URL
		// note dialogs, 4 copies, and 11 to 13 go back, forward and reload; every id reports
		// handled.
		id--;
		if (id == 0) {
			// file: and content: URLs open as a URI with a MIME type from ViewUtils.getMimeType;
			// other URLs open as links. Nothing happens without a URL.
			if (viewer.lastUrl != null && viewer.lastUrl.length() > 0)
				if (viewer.lastUrl.startsWith("file:") || viewer.lastUrl.startsWith("content:"))
					AttachmentPicker.openUri(viewer, Uri.parse(viewer.lastUrl), ViewUtils.getMimeType(viewer.lastUrl));
				else
					AttachmentPicker.openUrl(viewer, viewer.lastUrl);
		} else if (id == 1) {
			// The dialog opens only when NoteStorage.init returns 0.
			int r = NoteStorage.init(viewer, false);
			if (r == 0) {
				UrlNoteDialog dlg = new UrlNoteDialog(viewer, viewer.lastUrl);
				dlg.open();
			}
		} else if (id == 2) {
			int r = NoteStorage.init(viewer, false);
			if (r == 0) {
				UrlNoteDialog dlg = new UrlNoteDialog(viewer, viewer.lastUrl, -1, null, true);
				dlg.open();
			}
		} else if (id == 3) {
			if (viewer.lastUrl != null && viewer.lastUrl.length() > 0) {
				ClipboardManager cb = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
				// Besides the system clipboard, the URL is also recorded with
				// AppSettings.setClipUrl.
				cb.setText(viewer.lastUrl);
				AppSettings.setClipUrl(viewer.lastUrl);
				Toast.makeText(viewer, R.string.copied, Toast.LENGTH_LONG).show();
			}
		} else if (id == 10) {
			viewer.webView.goBack();
		} else if (id == 11) {
			viewer.webView.goForward();
		} else if (id == 12) {
			viewer.webView.reload();
		}
		return true;
	}
	@Override
	public final void onDismiss() {

	}
}
