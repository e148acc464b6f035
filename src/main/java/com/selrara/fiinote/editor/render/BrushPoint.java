package com.selrara.fiinote.editor.render;

/**
 * Smooths a pen stroke into quadratic curves through the midpoints of its segments, the width
 * following along. sample(a, b) starts a stroke, sample(p) extends it, sample(out, t) reads the
 * current piece at t (0..1).
 */
public final class BrushPoint {
	private float sx, sy, sw, cx, cy, cw, ex, ey, ew;
	private float lx, ly, lw;

	/** Starts at (x0, y0) towards (x1, y1): the first piece runs to their midpoint. */
	public final void sample(final float x0, final float y0, final float w0, final float x1, final float y1, final float w1) {
		sx = cx = x0;
		sy = cy = y0;
		sw = cw = w0;
		ex = (x0 + x1) / 2;
		ey = (y0 + y1) / 2;
		ew = (w0 + w1) / 2;
		lx = x1;
		ly = y1;
		lw = w1;
	}

	/** The next piece runs from the last midpoint round the last point to the new midpoint. */
	public final void sample(final float x, final float y, final float w) {
		sx = ex;
		sy = ey;
		sw = ew;
		cx = lx;
		cy = ly;
		cw = lw;
		ex = (lx + x) / 2;
		ey = (ly + y) / 2;
		ew = (lw + w) / 2;
		lx = x;
		ly = y;
		lw = w;
	}

	public final void sample(final PenState out, final float t) {
		final float u = 1 - t;
		final float a = u * u, b = 2 * u * t, c = t * t;
		out.set(a * sx + b * cx + c * ex, a * sy + b * cy + c * ey, a * sw + b * cw + c * ew);
	}
}
