package com.selrara.fiinote.text;

/**
 * Rich text state of the editor screen.
 */
public final class RichTextHelper {
}
