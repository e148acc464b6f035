/*
 * Click handler for a Next button of the in-page find; each tap hands the held note, find type and
 * words to SearchHelper.find, with direction argument 1.
 */
package com.selrara.fiinote.search;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

/**
 * Finds the next match, going on to other pages.
 */
final class FindNextListener implements View.OnClickListener {
	final FiiNote note;
	final int type;
	final String txt;

	FindNextListener(FiiNote note, int type, String txt) {
		this.note = note;
		this.type = type;
		this.txt = txt;
	}

	@Override
	public final void onClick(View v) {
		SearchHelper.find(note, -1, type, txt, 1, true);
	}
}
