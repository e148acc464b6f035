package com.selrara.fiinote.editor.render;

import android.view.MotionEvent;

import com.selrara.fiinote.storage.AppSettings;

/**
 * Pen pressure from touch events, scaled to 0..10000 (3333 for fingers and pens without
 * pressure), and the pen width a stylus session ends with.
 */
public final class PenEvents {
	public static final short DEFAULT_PRESSURE = 3333;
	private static boolean session;
	private static long sum;
	private static int samples;
	private static float lastPressure = DEFAULT_PRESSURE;

	private static short scale(final float p) {
		return (short) Math.max(1, Math.min(10000, (int) (p * 10000)));
	}

	public static short readPressure(final MotionEvent event, final boolean stylus) {
		if (!stylus)
			return DEFAULT_PRESSURE;
		final short p = scale(event.getPressure());
		track(p);
		return p;
	}

	/** Pressure of historical sample i (or the current one for i < 0) of the pointer. */
	public static short pressureAt(final MotionEvent event, final int i, final float x, final float y, final boolean stylus, final long time,
			final int pointerIndex) {
		if (!stylus)
			return DEFAULT_PRESSURE;
		final float raw = i < 0 ? event.getPressure(pointerIndex) : event.getHistoricalPressure(pointerIndex, i);
		final short p = scale(raw);
		track(p);
		return p;
	}

	/** Notes the current pressure of the pointer. */
	public static void update(final MotionEvent event, final int pointerIndex) {
		lastPressure = scale(event.getPressure(pointerIndex));
	}

	private static void track(final short p) {
		lastPressure = p;
		if (session) {
			sum += p;
			samples++;
		}
	}

	public static void startStylusSession() {
		session = true;
		sum = 0;
		samples = 0;
	}

	public static void endStylusSession() {
		session = false;
	}

	/** The base pen width in pixels: 2 dp, scaled by the session's mean pressure for a stylus. */
	public static float getStrokeWidth(final boolean stylus) {
		final float base = 2 * AppSettings.density;
		if (!stylus || samples == 0)
			return base;
		return PressureWidth.compute(base, (float) sum / samples, true, 1);
	}

	/** The pressure a stroke ends with: the last one read for a stylus, else none (0: the stroke gets no tail). */
	public static short upPressure(final boolean stylus) {
		return stylus ? (short) lastPressure : 0;
	}
}
