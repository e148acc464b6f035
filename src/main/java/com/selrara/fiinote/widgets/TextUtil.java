/*
 * Turns note text into HTML with Html.toHtml, keeping its spans. It also wraps a body in a full
 * page that declares the given charset.
 */
package com.selrara.fiinote.widgets;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

/**
 * Note text as HTML for sharing.
 */
public final class TextUtil {
	private TextUtil() {
	}

	public static String toHtml(CharSequence text) {
		// Null text gives an empty string, not an exception.
		if (text == null)
			return "";
		// Plain text is wrapped in a SpannableString because Html.toHtml takes only Spanned input.
		Spanned s = text instanceof Spanned ? (Spanned) text : new SpannableString(text);
		return Html.toHtml(s);
	}

	public static String wrapHtml(String body, String charset) {
		return "<!DOCTYPE html>\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charset
				+ "\"></head><body>\n" + body + "\n</body></html>\n";
	}
}
