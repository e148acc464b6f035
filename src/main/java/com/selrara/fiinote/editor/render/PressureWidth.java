package com.selrara.fiinote.editor.render;

/** Stroke width from pen pressure (0..10000, 3333 for a normal press or no pressure). */
public final class PressureWidth {

	/**
	 * The width for the pressure: proportional to it between 0.3 and 2 times the pen width, or
	 * following its square root when smooth is set. The result is never under half a pixel at
	 * the given scale.
	 */
	public static float compute(final float width, final float pressure, final boolean smooth, final float scale) {
		float f = pressure <= 0 ? 1 : Math.min(10000, pressure) / 3333f;
		if (smooth)
			f = (float) Math.sqrt(f);
		f = Math.max(0.3f, Math.min(2, f));
		final float min = scale > 0 ? 0.5f / scale : 0.5f;
		return Math.max(width * f, min);
	}
}
