package com.selrara.fiinote.drawing;

import com.selrara.fiinote.model.BoxItem;

/** Geometry helpers for shapes. */
public final class BoxGeometry {

	/** A copy of the shape with its vertices in reverse order (a line pointing the other way). */
	public static BoxItem opposite(final BoxItem box) {
		final BoxItem o = (BoxItem) box.copy();
		for (int i = 0, j = o.pointCount - 2; i < j; i += 2, j -= 2) {
			float t = o.points[i];
			o.points[i] = o.points[j];
			o.points[j] = t;
			t = o.points[i + 1];
			o.points[i + 1] = o.points[j + 1];
			o.points[j + 1] = t;
			final short p = o.pressures[i / 2];
			o.pressures[i / 2] = o.pressures[j / 2];
			o.pressures[j / 2] = p;
		}
		return o;
	}
}
