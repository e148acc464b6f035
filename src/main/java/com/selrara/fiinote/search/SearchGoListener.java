/*
 * Click handler keeping the note, find type and words it was built with; each tap forwards all
 * three unchanged to SearchHelper.openSearchById.
 */
package com.selrara.fiinote.search;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

/**
 * Lists every page that matches in the browser.
 */
final class SearchGoListener implements View.OnClickListener {
	final FiiNote note;
	final int type;
	final String txt;

	SearchGoListener(FiiNote note, int type, String txt) {
		this.note = note;
		this.type = type;
		this.txt = txt;
	}

	@Override
	public final void onClick(View v) {
		SearchHelper.openSearchById(note, type, txt);
	}
}
