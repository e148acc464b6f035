package com.selrara.fiinote.text;

/**
 * A span the note keeps with its text: it can copy itself for the undo history and for pasting,
 * and names the flags it is set with.
 */
public interface NoteSpan {
	NoteSpan copy();

	int getFlags();
}
