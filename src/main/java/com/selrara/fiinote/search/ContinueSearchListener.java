package com.selrara.fiinote.search;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.NoteEntry;

/**
 * At the end of the list of pages, goes on from its other end.
 */
final class ContinueSearchListener implements View.OnClickListener {
	final int bies;
	final FiiNote note;
	final NoteEntry[] list;
	final int type;
	final String txt;

	ContinueSearchListener(int bies, FiiNote note, NoteEntry[] list, int type, String txt) {
		this.bies = bies;
		this.note = note;
		this.list = list;
		this.type = type;
		this.txt = txt;
	}

	@Override
	public final void onClick(View v) {
		// forward walks the list from its end down, so it wraps to the last entry
		if (bies == 0 || bies == 1)
			note.openPageAndFind(list[list.length - 1].id, type, txt, false);
		else
			note.openPageAndFind(list[0].id, type, txt, true);
	}
}
