package com.selrara.fiinote.editor.core;

import android.text.util.Linkify;

/**
 * Refuses an address directly after '@', which is part of a mail address.
 */
final class WebUrlMatchFilter implements Linkify.MatchFilter {
	@Override
	public final boolean acceptMatch(CharSequence s, int start, int end) {
		return start == 0 || s.charAt(start - 1) != '@';
	}
}
