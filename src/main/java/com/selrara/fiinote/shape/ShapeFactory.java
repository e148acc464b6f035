package com.selrara.fiinote.shape;

import com.selrara.fiinote.model.BoxItem;

/** Makes shapes from recognised strokes. */
public final class ShapeFactory {

	/** A new shape of the given type with the stroke's colour, width and style. */
	public static BoxItem create(final BoxItem stroke, final int type) {
		final BoxItem b = new BoxItem(type, stroke.color, stroke.width);
		b.fillColor = stroke.fillColor;
		b.matrix.set(stroke.matrix);
		b.addPoint(0, 0, (short) 0);
		b.addPoint(0, 0, (short) 0);
		b.closed = type == 3 || type == 4 || type == 11;
		return b;
	}
}
