package com.selrara.fiinote.data.io.share;

import android.app.Activity;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;

/**
 * Text shared from another app: appended to the page picked (folder and id given) or put on a new
 * page of the default book.
 */
public final class TextImporter {

	/**
	 * mode 1 puts the text before what the page holds, any other mode after it; with
	 * firstLineTitle the first line also names a new page.
	 */
	public static boolean importText(Activity activity, String text, BookHandle store, int mode, boolean firstLineTitle, String folder, String id) {
		NoteItem page = null;
		if (id != null) {
			NoteEntry ne = store.find(id);
			if (ne != null)
				page = NoteItem.load(ne, 0, false, false);
		}
		if (page == null) {
			String title = null;
			if (firstLineTitle) {
				int nl = text.indexOf('\n');
				title = (nl == -1 ? text : text.substring(0, nl)).trim();
			}
			NoteEntry ne = store.createNote(activity, AppSettings.load(activity).getCurrentBookName(), title, 0);
			page = new NoteItem(ne.folder, ne.id, title, null);
		}
		if (mode == 1)
			page.text.insert(0, text + "\n");
		else
			page.text.append(page.text.length() > 0 ? "\n" + text : text);
		page.changed = true;
		boolean ok = page.save(activity, true, true, true);
		Toast.makeText(activity, ok ? R.string.saved : R.string.prompt_save_err, Toast.LENGTH_SHORT).show();
		activity.finish();
		return ok;
	}
}
