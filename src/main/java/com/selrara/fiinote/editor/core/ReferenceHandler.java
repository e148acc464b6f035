package com.selrara.fiinote.editor.core;

import android.content.Intent;
import android.net.Uri;

import com.selrara.fiinote.text.ReferenceSpan;

/**
 * Follows a reference in the text to the page it names, through the app's fiinote_open address.
 */
public final class ReferenceHandler {
	private final Editor editor;

	ReferenceHandler(Editor editor) {
		this.editor = editor;
	}

	public final void open(ReferenceSpan span) {
		if (span.target == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fiinote_open://" + span.target));
		intent.setPackage(editor.getContext().getPackageName());
		try {
			editor.getContext().startActivity(intent);
		} catch (Exception e) {
		}
	}
}
