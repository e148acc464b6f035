package com.selrara.fiinote.editor.core;

import android.text.util.Linkify;

/**
 * Takes a phone number only when it has at least five digits.
 */
final class PhoneMatchFilter implements Linkify.MatchFilter {
	@Override
	public final boolean acceptMatch(CharSequence s, int start, int end) {
		int digits = 0;
		for (int i = start; i < end; i++) {
			if (Character.isDigit(s.charAt(i)) && ++digits >= 5) {
				return true;
			}
		}
		return false;
	}
}
