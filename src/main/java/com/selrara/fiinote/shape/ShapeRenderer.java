package com.selrara.fiinote.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

/**
 * Draws the handles shown next to a recognised shape: the shape handle (tap to go back to the
 * stroke), the rotate handle, and the mode handles of the line/shape switch.
 */
public final class ShapeRenderer {
	private static final Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Path arrow = new Path();
	private static final RectF oval = new RectF();

	private static float unit(final float zoom) {
		return 6 * AppSettings.density / zoom;
	}

	private static void setup(final float zoom) {
		icon.setStyle(Paint.Style.STROKE);
		icon.setStrokeWidth(1.5f * AppSettings.density / zoom);
		icon.setColor(ThemeColors.handleColor | 0xff000000);
	}

	/** A small picture of the shape (its kind) centred on (x, y). */
	public static void drawShapeHandle(final Canvas canvas, final BoxItem shape, final float x, final float y, final float zoom) {
		setup(zoom);
		final float u = unit(zoom);
		oval.set(x - u, y - u, x + u, y + u);
		if (shape.type == 4)
			canvas.drawOval(oval, icon);
		else if (shape.type == 3)
			canvas.drawRect(oval, icon);
		else if (shape.pointCount >= 4) {
			// A line drawn in the shape's own direction.
			final double a = Math.atan2(shape.points[shape.pointCount - 1] - shape.points[1], shape.points[shape.pointCount - 2] - shape.points[0]);
			canvas.drawLine((float) (x - u * Math.cos(a)), (float) (y - u * Math.sin(a)), (float) (x + u * Math.cos(a)), (float) (y + u * Math.sin(a)), icon);
		}
	}

	/** A circular arrow centred on (x, y). */
	public static void drawRotateHandle(final Canvas canvas, final BoxItem shape, final float x, final float y, final float zoom) {
		setup(zoom);
		final float u = unit(zoom);
		oval.set(x - u, y - u, x + u, y + u);
		canvas.drawArc(oval, 0, 270, false, icon);
		arrow.reset();
		arrow.moveTo(x + u - u / 2, y - u / 2);
		arrow.lineTo(x + u, y);
		arrow.lineTo(x + u + u / 2, y - u / 2);
		canvas.drawPath(arrow, icon);
	}

	/** The switch handle: a line when line is set, otherwise a shape outline. */
	public static void drawModeHandle(final Canvas canvas, final boolean line, final float x, final float y, final float zoom) {
		setup(zoom);
		final float u = unit(zoom);
		if (line)
			canvas.drawLine(x - u, y + u, x + u, y - u, icon);
		else
			canvas.drawRect(x - u, y - u, x + u, y + u, icon);
	}

	public static void drawModeRotateHandle(final Canvas canvas, final boolean line, final float x, final float y, final float zoom) {
		setup(zoom);
		final float u = unit(zoom);
		oval.set(x - u, y - u, x + u, y + u);
		canvas.drawArc(oval, line ? 0 : 180, 270, false, icon);
	}
}
