package com.selrara.fiinote.drawing;

import android.graphics.Paint;

import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.pen.DrawableResolver;

/** Freehand ink: pen (0), brush (5) and the translucent wide marker (12). */
public final class AnnotationTool extends DrawableResolver {

	public AnnotationTool(final int type, final int color, final float size, final boolean pressure) {
		super(type, color, size);
		pressureSensitive = pressure;
	}

	/** The stroke width the smoother draws this item's pending points with. */
	public float getStrokeStyle(final NoteItem item) {
		return item instanceof BoxItem ? ((BoxItem) item).width : size;
	}

	@Override
	public NoteItem createItem(final int color, final float[] buffer, final float scale) {
		final BoxItem b = (BoxItem) super.createItem(color, buffer, scale);
		if (type == 12)
			// Markers keep the chosen hue but always show the text under them.
			b.color = (b.color & 0xffffff) | 0x60000000;
		return b;
	}

	@Override
	protected void setupPaint(final BoxItem b, final short pressure) {
		super.setupPaint(b, pressure);
		if (type == 12)
			paint.setStrokeCap(Paint.Cap.SQUARE);
		else
			paint.setStrokeCap(Paint.Cap.ROUND);
	}
}
