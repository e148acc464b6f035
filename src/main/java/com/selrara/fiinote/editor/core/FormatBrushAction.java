/*
 * On a click, reads which of four styles (bold, italic, underline, strikethrough) have spans at
 * the first selected character, stores each as the matching AppSettings typing style, then has the
 * host refresh its toolbar so it shows them.
 */
package com.selrara.fiinote.editor.core;

import android.text.Editable;
import android.text.Selection;
import android.view.View;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.text.FiiBoldSpan;
import com.selrara.fiinote.text.FiiItalicSpan;
import com.selrara.fiinote.text.FiiStrikethroughSpan;
import com.selrara.fiinote.text.FiiUnderlineSpan;

/**
 * The format brush: the styles at the start of the selection become the style of the text typed
 * next.
 */
final class FormatBrushAction implements View.OnClickListener {
	private final TextSelectionController controller;
	private final Editable content;

	FormatBrushAction(TextSelectionController controller, Editable content) {
		this.controller = controller;
		this.content = content;
	}

	@Override
	public final void onClick(View anchor) {
		// The selection may run backwards, so the smaller end is its start; without a selection
		// this is negative.
		int s = Math.min(Selection.getSelectionStart(content), Selection.getSelectionEnd(content));
		// At the end of the text there is no character to read styles from.
		if (s < 0 || s >= content.length()) {
			return;
		}
		AppSettings.styleBold = content.getSpans(s, s + 1, FiiBoldSpan.class).length > 0;
		AppSettings.styleItalic = content.getSpans(s, s + 1, FiiItalicSpan.class).length > 0;
		AppSettings.styleUnderline = content.getSpans(s, s + 1, FiiUnderlineSpan.class).length > 0;
		AppSettings.styleStrike = content.getSpans(s, s + 1, FiiStrikethroughSpan.class).length > 0;
		// Without this, the toolbar would keep showing the styles from before.
		controller.editorHost.refreshToolbar();
	}
}
