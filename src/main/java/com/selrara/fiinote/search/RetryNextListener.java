/*
 * Click handler for retrying a find forward; it resets shared search state before asking
 * SearchHelper.find again.
 */
package com.selrara.fiinote.search;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

/**
 * Searches the pages again, forward from the last match.
 */
final class RetryNextListener implements View.OnClickListener {
	final FiiNote note;
	final int type;
	final String txt;

	RetryNextListener(FiiNote note, int type, String txt) {
		this.note = note;
		this.type = type;
		this.txt = txt;
	}

	@Override
	public final void onClick(View v) {
		// matchPos is static state shared with SearchHelper, so it is reset to -1 first; the call
		// then passes 0 where FindNextListener passes -1.
		SearchHelper.matchPos = -1;
		SearchHelper.find(note, 0, type, txt, 1, true);
	}
}
