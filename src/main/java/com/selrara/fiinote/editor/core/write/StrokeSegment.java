package com.selrara.fiinote.editor.core.write;

import android.graphics.Path;

/** One outline of a written glyph with its colour; segments of a glyph form a list. */
final class StrokeSegment {
	final Path path;
	final int color;
	StrokeSegment next;

	StrokeSegment(final Path path, final int color) {
		this.path = path;
		this.color = color;
	}

	/** Adds the segment at the end of this list. */
	final void append(final StrokeSegment s) {
		StrokeSegment t = this;
		while (t.next != null)
			t = t.next;
		t.next = s;
	}
}
