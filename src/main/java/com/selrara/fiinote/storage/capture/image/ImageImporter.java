/*
 * Decodes an image file, turns it if asked, saves it as a JPEG attachment of a new unfiled page,
 * then opens that page in the editor. Any failure (an unreadable image, a failed write or a failed
 * page save) shows the save-error toast and finishes the activity. Otherwise the activity starts
 * the editor and finishes.
 */
package com.selrara.fiinote.storage.capture.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes a new page of a picture (a cropped web or camera image): the picture turned by rot degrees
 * as its attachment, the page title and link from where it came, then opens it in the editor.
 */
public final class ImageImporter {
	/**
	 * The page is built and saved on the calling thread, and the activity is finished on every
	 * path out.
	 */
	public static void importImage(Activity activity, String path, BookHandle store, int rot, boolean keepSource,
			String url, String title) {
		Bitmap b = BitmapFactory.decodeFile(path);
		if (b == null) {
			Toast.makeText(activity, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
			activity.finish();
			return;
		}
		// Angles that are whole turns (0, 360, -720) skip the rotation, while 90 or 270 go through
		// the matrix.
		if (rot % 360 != 0) {
			Matrix m = new Matrix();
			m.postRotate(rot);
			Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			// createBitmap can return the same bitmap it was given, and recycling it then would
			// free the image still in use.
			if (r != b)
				b.recycle();
			b = r;
		}
		String folder = store.prefix() + NoteStorage.FOLDER_UNFILED;
		NoteItem item = new NoteItem(folder, NoteEntry.newId(), title, null);
		// Only a non-empty title counts as set, so a null or "" title leaves the page untitled.
		item.titleSet = title != null && title.length() > 0;
		String key = NoteEntry.newId() + ".jpg";
		File file = new File(item.getAttachDir(), key);
		file.getParentFile().mkdirs();
		boolean ok;
		try {
			FileOutputStream os = new FileOutputStream(file);
			try {
				// ok is true only when compress writes the whole JPEG at quality 90; an
				// IOException while opening or closing the stream also gives false.
				ok = b.compress(Bitmap.CompressFormat.JPEG, 90, os);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			ok = false;
		}
		// the picture fits the screen width, keeping its proportions
		int width = Math.min(b.getWidth(), (int) (activity.getResources().getDisplayMetrics().widthPixels - 28 * AppSettings.density));
		// Height keeps the aspect ratio, and max(1, …) guards a zero width. Example: screen 1080,
		// density 3 gives 1080 - 84 = 996; a 2000x1500 bitmap then gets 996 and 996*1500/2000 =
		// 747.
		int height = width * b.getHeight() / Math.max(1, b.getWidth());
		// Both sizes are read before this point, because the bitmap can't be used once recycled.
		b.recycle();
		if (ok) {
			if (url != null)
				item.text = new FiiSpannableStringBuilder(url + "\n");
			item.layer.addItem(new AttachmentItem(key, 0, 0, width, height));
			ok = item.save(activity, true, true, true);
		}
		// The source image is removed only after the page has saved, and only when the caller
		// doesn't keep it.
		if (ok && !keepSource)
			new File(path).delete();
		if (!ok) {
			Toast.makeText(activity, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
			activity.finish();
			return;
		}
		Intent intent = new Intent(activity, FiiNote.class);
		intent.putExtra("RUN_SELF", true);
		intent.setData(Uri.parse("fiinote_open://" + item.id));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
}
