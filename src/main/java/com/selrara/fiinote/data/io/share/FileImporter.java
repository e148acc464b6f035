package com.selrara.fiinote.data.io.share;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;

/**
 * Files shared from another app become a new page of the default book, or go into the page picked
 * for them (id): the shared subject is a new page's title, the shared text its text, and each file
 * an attachment on it, one below the other.
 */
public final class FileImporter {

	public static boolean importFile(Activity activity, File[] files, CharSequence title, CharSequence message, String fileName, String mimeType, String id) {
		String name = fileName != null ? fileName : files[0].getName();
		String pageTitle = title != null ? title.toString() : name;
		NoteEntry ne = id == null ? null : NoteStorage.notesStore().find(id);
		NoteItem page = ne == null ? null : NoteItem.load(ne, 0, false, false);
		if (page == null) {
			ne = NoteStorage.notesStore().createNote(activity, AppSettings.load(activity).getCurrentBookName(), pageTitle, 0);
			page = new NoteItem(ne.folder, ne.id, pageTitle, null);
			page.titleSet = title != null && title.length() > 0;
		}
		if (message != null)
			page.text.append(message);
		File dir = new File(page.getAttachDir());
		dir.mkdirs();
		boolean ok = true;
		int top = 0;
		for (int i = 0; ok && i < files.length; i++) {
			// the first file under the name shared with it
			if (i > 0)
				name = files[i].getName();
			ok = ViewUtils.copyFiles(files[i], new File(dir, name), true, null);
			// Pictures show at their own size, other files as a 48dp icon.
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(files[i].getAbsolutePath(), o);
			int size = (int) (48 * AppSettings.density);
			page.layer.addItem(new AttachmentItem(name, 0, top, o.outWidth > 0 ? o.outWidth : size, o.outHeight > 0 ? o.outHeight : size));
			top += o.outHeight > 0 ? o.outHeight : size;
		}
		if (ok) {
			page.changed = true;
			ok = page.save(activity, true, true, true);
		}
		Toast.makeText(activity, ok ? R.string.saved : R.string.prompt_save_err, Toast.LENGTH_SHORT).show();
		activity.finish();
		return ok;
	}
}
