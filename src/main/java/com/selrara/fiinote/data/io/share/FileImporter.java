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
 * A file shared from another app becomes a new page of the default book: the shared subject is its
 * title, the shared text its text, and the file an attachment on it.
 */
public final class FileImporter {

	public static boolean importFile(Activity activity, File file, CharSequence title, CharSequence message, String fileName, String mimeType) {
		String name = fileName != null ? fileName : file.getName();
		String pageTitle = title != null ? title.toString() : name;
		NoteEntry ne = NoteStorage.notesStore().createNote(activity, AppSettings.load(activity).getCurrentBookName(), pageTitle, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, pageTitle, null);
		if (message != null)
			page.text.append(message);
		File dir = new File(page.getAttachDir());
		dir.mkdirs();
		boolean ok = ViewUtils.copyFiles(file, new File(dir, name), true, null);
		if (ok) {
			// Pictures show at their own size, other files as a 48dp icon.
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), o);
			int size = (int) (48 * AppSettings.density);
			page.layer.addItem(new AttachmentItem(name, 0, 0, o.outWidth > 0 ? o.outWidth : size, o.outHeight > 0 ? o.outHeight : size));
			page.changed = true;
			ok = page.save(activity, true, true, true);
		}
		Toast.makeText(activity, ok ? R.string.saved : R.string.prompt_save_err, Toast.LENGTH_SHORT).show();
		activity.finish();
		return ok;
	}
}
