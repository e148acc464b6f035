package com.selrara.fiinote.editor.core;

import java.util.regex.Pattern;

/**
 * A web address, mail address or phone number found in the text: its target (with scheme) and
 * where it stands.
 */
final class LinkMatch {
	String url;
	int start;
	int end;
	Pattern pattern;
}
