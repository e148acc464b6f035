package com.selrara.fiinote.editor.core;

import android.text.Editable;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.leftmenu.LinkDialog;

/**
 * Opens the link panel (layout www) to make start..end of the text a link to address.
 */
final class LinkDialogs {

	static void open(FiiNote note, String address, Editable text, int start, int end) {
		int s = Math.max(0, Math.min(start, end)), e = Math.min(text.length(), Math.max(start, end));
		FiiSpannableStringBuilder label = SpanUtils.copyRange(text, s, e, null, null, 0f);
		View view = note.pageScrollFrame.showLayout(R.layout.www, true, true, note.pageScrollFrame.panelParent, false);
		new LinkDialog(note, view, address, label, null, false, s, e);
	}
}
