/*
 * Background job behind exportToFile. It resolves each path to a page entry, optionally sorts the
 * entries, and renders each page through the owning ImageExporter's renderPage into out, or, for
 * several pages, into uniquely named files inside out used as a folder. The progress bar advances
 * once per path only when there are several. onPostExecute then reads the owner's outputPaths and
 * outputUris to share, show or save the images.
 */
package com.selrara.fiinote.capture;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.dlg.FileSaveDialog;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.Arrays;

final class SaveTask implements BackgroundTask {
	final ImageExporter owner;
	final String[] pathArray;
	final File out;
	final BookHandle filelist;
	final ProgressDialog pd;
	final boolean sorted;
	final boolean jpg;
	final Activity act;
	final boolean joinImages;
	final boolean rect;
	final boolean selRect;
	final int candidate_width;
	final int candidate_height;
	final String targetFolder;
	final boolean showSavedTip;

	SaveTask(ImageExporter owner, String[] pathArray, File out,
			BookHandle filelist, ProgressDialog pd, boolean sorted, boolean jpg,
			Activity act, boolean joinImages, boolean rect, boolean selRect,
			int candidate_width, int candidate_height, String targetFolder,
			boolean showSavedTip) {
		this.owner = owner;
		this.pathArray = pathArray;
		this.out = out;
		this.filelist = filelist;
		this.pd = pd;
		this.sorted = sorted;
		this.jpg = jpg;
		this.act = act;
		this.joinImages = joinImages;
		this.rect = rect;
		this.selRect = selRect;
		this.candidate_width = candidate_width;
		this.candidate_height = candidate_height;
		this.targetFolder = targetFolder;
		this.showSavedTip = showSavedTip;
	}

	@Override
	public final Object doInBackground() {
		// With several pages, out becomes a folder, and its earlier contents are deleted first.
		if (pathArray.length > 1) {
			ViewUtils.deleteRecursive(out);
			out.mkdirs();
		}
		// Found entries are packed at the front; flen counts them, so the sort and the loop skip
		// the unused tail.
		NoteEntry[] des = new NoteEntry[pathArray.length];
		int flen = 0;

		for (String path : pathArray) {
			final NoteEntry de = filelist == null ? NoteStorage.findPage(path,
					null, false) : filelist.find(path);
			if (de == null) {
				// Missing pages still advance the bar, so it can reach the total.
				if (pathArray.length > 1)
					pd.incrementProgressBy(1);
				continue;
			}
			des[flen++] = de;
		}
		if (sorted)
			Arrays.sort(des, 0, flen, NoteEntry.COMPARATOR);
		for (int i = 0; i != flen; ++i) {
			if (pathArray.length > 1)
				pd.incrementProgressBy(1);
			NoteEntry de = des[i];
			NoteItem _item = NoteItem.load(de, -1, false, false);
			if (_item == null || _item.encrypted)
				continue;

			if (_item.text != null) {
				SpanUtils.trimText((SpannableStringBuilder) _item.text);
				if (_item.text.length() == 0) {
					_item.text = null;
				}
			}
			final File _out;
			// Each page file is named after the page title, made unique within the folder.
			if (pathArray.length > 1) {
				_out = ViewUtils.createUniqueFile(out.getAbsolutePath(),
						ViewUtils.toFileName(de.getTitle(true)), jpg ? ".jpg"
								: ".png");
			} else
				_out = out;
			// selRect becomes fullResolution; files saved here are never watermarked.
			if (!owner.renderPage(act, _item, _out, joinImages, rect,
					jpg, selRect, candidate_width, candidate_height, false))
				return false;
		}
		return true;
	}

	@Override
	public final void onPostExecute(Object result) {
		Boolean _b = (Boolean) result;
		// Anything other than Boolean true shows the out-of-memory prompt.
		if (_b != null && _b.booleanValue()) {
			// Success with no saved image means every page was empty, missing or encrypted.
			if (owner.outputPaths.isEmpty()) {
				Toast.makeText(act, R.string.empty_page, Toast.LENGTH_LONG)
						.show();
				return;
			}
			// A temp export with several images goes to a chooser for sending several items, with
			// read permission granted on the URIs.
			if (targetFolder == null && owner.outputUris.size() > 1)
				act.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND_MULTIPLE).setType(jpg ? "image/jpeg" : "image/png")
						.putParcelableArrayListExtra(Intent.EXTRA_STREAM, owner.outputUris).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), act.getString(R.string.share_to)));
			else if (targetFolder == null)
				new AttachmentPicker(act, 71).showAttachment(new File(owner.outputPaths.get(0)), -1, 0,
						71, null, false, false);
			else {
				// Images saved to a folder are announced to the media scanner one by one.
				for (String path : owner.outputPaths)
					act.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.fromFile(new File(path))));
				// The gallery export started by restart ends with a toast only.
				if (showSavedTip) {
					Toast.makeText(act, R.string.saved, Toast.LENGTH_LONG)
							.show();
					return;
				}
				// Several images are offered under a generic type, with the titles joined by
				// nameBuilder.
				new FileSaveDialog(act, out, owner.outputUris.size() > 1 ? "application/octet-stream"
						: (jpg ? "image/jpeg" : "image/png"),
						owner.nameBuilder.toString(), owner.outputUris).show();
			}
				
		} else
			Toast.makeText(act, R.string.prompt_out_of_memory,
					Toast.LENGTH_LONG).show();
	}
}
