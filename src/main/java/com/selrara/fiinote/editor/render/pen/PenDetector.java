package com.selrara.fiinote.editor.render.pen;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selrara.fiinote.editor.core.Editor;

/**
 * Tells a stylus, its eraser end and a palm from a finger by the tool type and contact size,
 * and follows a hovering stylus over the editor it is attached to.
 */
public final class PenDetector implements View.OnHoverListener {
	public static final PenDetector instance = new PenDetector();
	/** The editor redrawn when the pen comes near or leaves. */
	public Editor editor;
	/** Whether a stylus hovers over the attached view, and where. */
	public boolean penNear;
	public float hoverX, hoverY;

	/** Starts following the stylus over the view (the editor's parent). */
	public final void attach(final ViewGroup parent) {
		penNear = false;
		if (parent != null)
			parent.setOnHoverListener(this);
	}

	@Override
	public boolean onHover(final View v, final MotionEvent event) {
		if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS)
			return false;
		final boolean near = event.getActionMasked() != MotionEvent.ACTION_HOVER_EXIT;
		hoverX = event.getX();
		hoverY = event.getY();
		if (near != penNear && editor != null)
			editor.invalidate();
		penNear = near;
		return false;
	}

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
