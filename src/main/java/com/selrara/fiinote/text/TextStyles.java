package com.selrara.fiinote.text;

import android.content.Context;

import com.selrara.fiinote.android.EditableFactory;

/**
 * Sets up what text drawing needs before any note is read: the icon cache and the page line
 * height (29.2 dp) that new edit buffers carry.
 */
public final class TextStyles {

	public static void init(Context context) {
		IconCache.init(context);
		float density = context.getResources().getDisplayMetrics().density;
		EditableFactory.lineHeight = (int) (29.2f * density + 0.5f);
	}
}
