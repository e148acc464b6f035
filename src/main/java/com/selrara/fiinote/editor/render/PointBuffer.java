package com.selrara.fiinote.editor.render;

/** Pen samples as x, y, pressure triples; count is the number of floats used. */
public final class PointBuffer {
	public float[] points = new float[96];
	public int count;

	public final void add(final float x, final float y, final float pressure) {
		if (count + 3 > points.length)
			points = java.util.Arrays.copyOf(points, points.length * 2);
		points[count++] = x;
		points[count++] = y;
		points[count++] = pressure;
	}

	public final void clear() {
		count = 0;
	}
}
