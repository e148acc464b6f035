package com.selrara.fiinote.widgets;

/**
 * A screen that shares its item clipboard.
 */
public interface StateListener {
	ClipboardManager2 getClipboard();
}
