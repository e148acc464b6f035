package com.selrara.fiinote.net;

/**
 * A page fetched as UTF-8 text.
 */
public final class TextResponse {
	public final String text;

	public TextResponse(String text) {
		this.text = text;
	}
}
