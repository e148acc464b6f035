package com.selrara.fiinote.android;

import android.text.Editable;

/**
 * Makes every edit buffer of the editor a FiiSpannableStringBuilder carrying the current line
 * height.
 */
public class EditableFactory extends Editable.Factory {

	/** Line height in pixels of the page text, set when the page layout is measured. */
	public static int lineHeight;

	private static EditableFactory instance;

	public static synchronized EditableFactory getInstance() {
		if (instance == null) {
			instance = new EditableFactory();
		}
		return instance;
	}

	@Override
	public Editable newEditable(CharSequence source) {
		FiiSpannableStringBuilder text = new FiiSpannableStringBuilder(source);
		text.setLineHeight(lineHeight);
		return text;
	}
}
