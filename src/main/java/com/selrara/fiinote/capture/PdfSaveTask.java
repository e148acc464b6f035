/*
 * Background task that turns a list of page paths into one PDF and then hands the file on. Each
 * path is looked up, in the given book or across storage when filelist is null, then loaded,
 * trimmed and laid out by NoteExporter into doc. doInBackground returns the file, null when no
 * page went in, or Boolean.FALSE on an I/O error, and onPostExecute maps these three results to
 * showing the file or one of two toasts.
 */
package com.selrara.fiinote.capture;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.widget.Toast;

import com.b.c.g.c_2;
import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.editor.render.NoteExporter;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;

import java.io.File;
import java.io.IOException;

/**
 * Writes pages into one PDF file on the paper size of the settings (a page runs over as many
 * sheets as it needs), then shares the file. Locked pages are left out.
 */
public final class PdfSaveTask implements BackgroundTask {
	final Activity act;
	final BookHandle filelist;
	final String[] pathArray;
	final File out;

	public PdfSaveTask(Activity act, BookHandle filelist, String[] pathArray, File out) {
		this.act = act;
		this.filelist = filelist;
		this.pathArray = pathArray;
		this.out = out;
	}

	@Override
	public final Object doInBackground() {
		int paper = AppSettings.load(act).paperIndex;
		// Height is the paper width times its ratio, truncated: a size of 600 with ratio 1.5 gives
		// 600 x 900.
		int paperWidth = (int) AppSettings.paperSizes[paper];
		int paperHeight = (int) (AppSettings.paperSizes[paper] * AppSettings.paperRatios[paper]);
		// Five dp in pixels, used for both the left and top margin: at density 2 this is 10 px.
		float margin = 5 * AppSettings.density;
		c_2 doc = new c_2();
		try {
			for (String path : pathArray) {
				NoteEntry de = filelist == null ? NoteStorage.findPage(path, null, false) : filelist.find(path);
				NoteItem item = de == null ? null : NoteItem.load(de, -1, false, false);
				// Pages that are not found, fail to load or are encrypted are skipped and add no
				// sheet.
				if (item == null || item.encrypted)
					continue;
				if (item.text != null) {
					// The cast assumes loaded text is a SpannableStringBuilder; it is trimmed in
					// place, and text left empty is dropped so no text is exported for that page.
					SpanUtils.trimText((SpannableStringBuilder) item.text);
					if (item.text.length() == 0)
						item.text = null;
				}
				NoteExporter.exportToDocument(doc, paperWidth, paperHeight, act, item, margin, margin, 0,
						AppSettings.load(act).sharePaperBackground, AppSettings.load(act).sharePaperLine, false);
			}
			// When every page was skipped nothing is written and null tells onPostExecute to show
			// the empty-page toast.
			if (doc.getNumberOfPages() == 0)
				return null;
			out.getParentFile().mkdirs();
			doc.save(out);
			return out;
		} catch (IOException e) {
			return Boolean.FALSE;
		} finally {
			// The document is closed on every path: after saving, on the empty result and on an
			// I/O error.
			doc.close();
		}
	}

	@Override
	public final void onPostExecute(Object result) {
		if (result == null)
			Toast.makeText(act, R.string.empty_page, Toast.LENGTH_LONG).show();
		else if (result instanceof File)
			new AttachmentPicker(act, 71).showAttachment(out, -1, 0, 71, null, false, false);
		else
			Toast.makeText(act, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
	}
}
