package com.selrara.fiinote.editor.core;

import android.text.util.Linkify;
import android.util.Patterns;

import java.util.regex.Matcher;

/**
 * Keeps only the digits and '+' of a phone number for its tel: address.
 */
final class PhoneTransformFilter implements Linkify.TransformFilter {
	@Override
	public final String transformUrl(Matcher match, String url) {
		return Patterns.digitsAndPlusOnly(match);
	}
}
