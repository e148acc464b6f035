package com.selrara.fiinote.editor.render;

/** A point of a pen stroke with the stroke width there. */
public final class PenState {
	public float x, y, width;

	public final void set(final float x, final float y, final float width) {
		this.x = x;
		this.y = y;
		this.width = width;
	}
}
