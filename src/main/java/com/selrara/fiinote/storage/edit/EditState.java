package com.selrara.fiinote.storage.edit;

import android.content.Context;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;

import java.io.File;

/**
 * Opens pages for the editor: the page file of an entry is read off the UI thread, then shown.
 * A later start wins over one still loading.
 */
public final class EditState {
	final FiiNote note;
	private int generation;

	public EditState(FiiNote note) {
		this.note = note;
	}

	/**
	 * searchType/search/layoutIndex are handed to showPage (a search to run on the page, or an
	 * input mode to start in). A page file that exists but cannot be read comes up empty with the
	 * corrupt-page prompt.
	 */
	public final void start(int fontLevel, final NoteEntry entry, long time, final int searchType, final String search, final int layoutIndex, final boolean replace) {
		final int gen = ++generation;
		new Thread() {
			@Override
			public void run() {
				NoteItem item = NoteItem.load(entry, 0, false, false);
				boolean corrupt = false;
				if (item == null) {
					corrupt = new File(NoteItem.filePath(entry.folder, entry.id)).exists();
					item = new NoteItem(entry.folder, entry.id, null, null);
					// a new page takes the look of its folder's template
					if (!corrupt)
						item.applyTemplate(false, null, false, false);
					// a page made as a calculator page (category 1, uncategorised) opens on calculator paper
					item.kind = entry.category;
					if (item.kind > 0)
						item.calcColumns = item.calcCount = 1;
				}
				// the colour the browser gave the page is in the index: the page's next save would put its own back
				NoteStorage.syncColor(item);
				// so are its tags (a page made under a tag, a tag removed in the browser): the index takes the page's own on each save
				item.tags = new java.util.HashSet<String>(entry.tags);
				final NoteItem page = item;
				final boolean keepZoom = corrupt;
				note.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (gen != generation || note.isFinishing())
							return;
						note.showPage(page, keepZoom, searchType, search, layoutIndex, replace);
						remember(note, entry);
					}
				});
			}
		}.start();
	}

	/**
	 * The entry becomes the page the editor opens next time.
	 */
	public static void remember(Context context, NoteEntry entry) {
		if (entry != null)
			AppSettings.setCurrentPage(entry.id);
	}
}
