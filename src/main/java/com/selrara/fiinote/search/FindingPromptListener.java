package com.selrara.fiinote.search;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.leftmenu.SearchPanel;

/**
 * A tap on the find prompt's text opens the search panel with the searched words.
 */
final class FindingPromptListener implements View.OnClickListener {
	final FiiNote note;
	final String txt;

	FindingPromptListener(FiiNote note, String txt) {
		this.note = note;
		this.txt = txt;
	}

	@Override
	public final void onClick(View v) {
		View panel = note.pageScrollFrame.showLayout(R.layout.search, true, true, note.pageScrollFrame.panelParent, false);
		new SearchPanel(note, panel, 0, null, 0, 0, txt);
	}
}
