package com.selrara.fiinote.drawing;

import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.pen.DrawableResolver;

/**
 * Ink written on the page from the input method (type 20). The variant is the host's selection
 * state: 0 writes, anything else writes with the eraser's width in the paper colour.
 */
public final class HandwriteTool extends DrawableResolver {

	public HandwriteTool() {
		super(20, 0xff000000, 3);
		pressureSensitive = true;
	}

	@Override
	public NoteItem createItem(final int color, final float[] buffer, final float scale) {
		final BoxItem b = (BoxItem) super.createItem(color, buffer, scale);
		if (variant != 0)
			b.mode = 1;
		return b;
	}
}
