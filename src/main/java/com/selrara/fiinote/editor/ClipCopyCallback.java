/*
 * Runs a clipboard copy or cut in two steps. The background step asks the owner to render the
 * selection to a JPEG and returns its path. The completion step puts that image on the system
 * clipboard, saves the clip file under the temp clip folder, and shows a toast reporting success
 * or failure.
 */
package com.selrara.fiinote.editor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.HashSet;

final class ClipCopyCallback implements BackgroundTask {
	final EditorTaskHost owner;
	final HashSet paths;
	final String label;
	final ItemLayer source;
	final int requestCode;
	final boolean copy;

	ClipCopyCallback(EditorTaskHost owner, HashSet paths, String label, ItemLayer source, int requestCode, boolean copy) {
		this.owner = owner;
		this.paths = paths;
		this.label = label;
		this.source = source;
		this.requestCode = requestCode;
		this.copy = copy;
	}

	@Override
	public Object doInBackground() {
		// Returns the JPEG path as an Object. A null result skips the clipboard step below, but
		// the clip file is still saved.
		return owner.clipComponent(paths, label, source, requestCode);
	}

	@Override
	public void onPostExecute(Object result) {
		String jpgPath = (String)result;
		if(jpgPath != null) {
			File jpgFile = ViewUtils.toFile(jpgPath);
			Uri uri = ViewUtils.getUri(owner.activity, jpgFile);
			AppSettings.setClipUrl(uri.toString());
			// ClipData exists from API 11 on. On older systems the image never reaches the
			// clipboard, though its URL is still stored.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ClipData.Item item;
				// With clipJpgFilePrefix set, the clip carries the content URI; otherwise it
				// carries the absolute file path as text.
				if(AppSettings.load(owner.activity).clipJpgFilePrefix)
					item = new ClipData.Item(uri);
				else
					item = new ClipData.Item(jpgFile.getAbsolutePath());
				ClipData clipData = new ClipData("fiinote", new String[]{"image/jpeg"}, item);
				owner.copyToClipboard((ClipboardManager)owner.getClipboardService(), clipData);
				EditorTaskHost.lastCopyTime = System.currentTimeMillis();
			}
		}
		if(!owner.saveClipFile(StoragePaths.getTempPath() + "clip/", StoragePaths.getTempPath() + "clip/clip.ncl", "clip")) {
			Toast.makeText(owner.activity, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
		} else {
			// copy only picks the wording: true shows copied, false shows cut.
			owner.activity.showToast(copy ? R.string.copied : R.string.cutted, Toast.LENGTH_LONG);
		}
		NoteStorage.cleanTemp();
	}
}
