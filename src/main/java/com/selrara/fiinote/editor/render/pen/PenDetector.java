package com.selrara.fiinote.editor.render.pen;

import android.view.MotionEvent;

/** Tells a stylus, its eraser end and a palm from a finger by the tool type and contact size. */
public final class PenDetector {

	public static boolean isStylus(final MotionEvent event) {
		final int i = event.getActionIndex();
		return event.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS;
	}

	public static boolean isEraser(final MotionEvent event) {
		final int i = event.getActionIndex();
		return event.getToolType(i) == MotionEvent.TOOL_TYPE_ERASER;
	}

	/** Any pen end, drawing or erasing. */
	public static boolean isPen(final MotionEvent event) {
		return isStylus(event) || isEraser(event);
	}

	/** A finger contact much larger than a fingertip (over a third of the touch range). */
	public static boolean isPalm(final MotionEvent event) {
		final int i = event.getActionIndex();
		return event.getToolType(i) == MotionEvent.TOOL_TYPE_FINGER && event.getSize(i) > 0.35f;
	}
}
