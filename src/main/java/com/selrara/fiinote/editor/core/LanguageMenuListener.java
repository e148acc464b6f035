/*
 * Handles picks from a menu of language codes: a pick in range becomes the default recognition
 * language in the settings and, when a holder is given, is passed to it. Closing the menu redraws
 * the anchor.
 */
package com.selrara.fiinote.editor.core;

import android.view.View;

import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.storage.AppSettings;

/**
 * The language menu: the picked code becomes the default recognition language and is handed to
 * the holder.
 */
final class LanguageMenuListener implements DropdownListener {
	private final TextSelectionController controller;
	private final String[] codes;
	private final View anchor;
	private final EditorStateHolder holder;

	LanguageMenuListener(TextSelectionController controller, String[] codes, View anchor, EditorStateHolder holder) {
		this.controller = controller;
		this.codes = codes;
		this.anchor = anchor;
		this.holder = holder;
	}

	@Override
	public final boolean onItemClick(int position) {
		// Positions outside codes change nothing, but the click is still reported as handled by
		// returning true.
		if (position < 0 || position >= codes.length) {
			return true;
		}
		AppSettings.load(null).defaultOcrLang = codes[position];
		if (holder != null) {
			holder.onLanguageSelected(codes[position]);
		}
		return true;
	}

	@Override
	public final void onDismiss() {
		anchor.invalidate();
	}
}
