package com.selrara.fiinote.search;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

/**
 * Searches the pages again, backward from the first match.
 */
final class RetryPreviousListener implements View.OnClickListener {
	final FiiNote note;
	final int type;
	final String txt;

	RetryPreviousListener(FiiNote note, int type, String txt) {
		this.note = note;
		this.type = type;
		this.txt = txt;
	}

	@Override
	public final void onClick(View v) {
		SearchHelper.matchPos = -1;
		SearchHelper.find(note, 0, type, txt, 3, true);
	}
}
