package com.selrara.fiinote.search;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

/**
 * Steps back from the match that the failed Next began at, going on to other pages.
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
		SearchHelper.matchPos = SearchHelper.prevMatchPos;
		SearchHelper.find(note, -1, type, txt, 2, true);
	}
}
