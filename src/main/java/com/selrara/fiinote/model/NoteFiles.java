package com.selrara.fiinote.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.selrara.fiinote.drawing.Constants;

/**
 * Shapes made of a run of vertices (lines, polylines, polygons): while a vertex is dragged they
 * are previewed as their outline with a dot on each vertex.
 */
public abstract class NoteFiles extends LinkBlock {
	private final Path preview = new Path();
	private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);

	protected NoteFiles(final int type) {
		super(type);
	}

	/**
	 * Draws the outline of the box being edited in the primary style colour (a colour string
	 * such as "#ff0000", or the item's own colour), its vertices in the secondary one, and its
	 * centre when center is set.
	 */
	public void drawPreview(final Context context, final Constants C, final Canvas canvas, final BoxItem box, final String primaryStyle,
			final String secondaryStyle, final boolean filled, final boolean center) {
		setupPaint(box, (short) 0);
		paint.setColor(parse(primaryStyle, box.color));
		if (filled)
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.save();
		canvas.concat(box.matrix);
		buildPath(box, preview);
		canvas.drawPath(preview, paint);
		dot.setColor(parse(secondaryStyle, 0xff3399ff));
		final float r = Math.max(box.width, 2);
		for (int i = 0; i + 1 < box.pointCount; i += 2)
			canvas.drawCircle(box.points[i], box.points[i + 1], r, dot);
		canvas.restore();
		if (center)
			canvas.drawCircle(box.bounds.centerX(), box.bounds.centerY(), r, dot);
	}

	private static int parse(final String style, final int fallback) {
		if (style == null)
			return fallback;
		try {
			return android.graphics.Color.parseColor(style);
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}
}
