/*
 * Rectangles (type 3) and ellipses (type 4) dragged between two corners. start stores the first
 * corner twice, addPoint and finish move the second copy, and buildPath draws the box the two
 * corners span. finishAt instead centres the shape on a given point. startX and startY carry the
 * pen-down corner from start to the finish calls, so start must come first.
 */
package com.selrara.fiinote.drawing;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.LinkBlock;
import com.selrara.fiinote.model.NoteItem;

/**
 * Shapes spanned between two corners: rectangle (3) and ellipse (4). The item keeps the two
 * corners as its vertices.
 */
public final class HandleTool extends LinkBlock {
	public float startX, startY;
	private final RectF oval = new RectF();

	public HandleTool(final int type) {
		super(type);
	}

	@Override
	public void start(final NoteItem item, final float x, final float y, final short pressure, final float scale) {
		startX = x;
		startY = y;
		final BoxItem b = (BoxItem) item;
		// Adding the point twice fills points[0..3], so points[2] and points[3] exist for the
		// later calls to overwrite with the moving corner.
		b.addPoint(x, y, pressure);
		b.addPoint(x, y, pressure);
		b.closed = true;
	}

	@Override
	public boolean addPoint(final NoteItem item, final boolean first, final float x, final float y, final short pressure, final Rect dirty,
			final Canvas canvas, final Path path, final float scale) {
		final BoxItem b = (BoxItem) item;
		b.points[2] = x;
		b.points[3] = y;
		return true;
	}

	@Override
	public boolean finish(final NoteItem item, final boolean pending, final float x, final float y) {
		final BoxItem b = (BoxItem) item;
		b.points[2] = x;
		b.points[3] = y;
		b.updateBounds();
		// Only kept when the drag moved along both axes; a purely horizontal drag from (10,10) to
		// (50,10) returns false.
		return startX != x && startY != y;
	}

	/** Finishes the shape so that its centre lands on (cx, cy), the snapped midpoint. */
	public boolean finishAt(final NoteItem item, final float x, final float y, final float cx, final float cy) {
		final BoxItem b = (BoxItem) item;
		// The size comes from the drag but the position from the centre: a drag from (10,10) to
		// (50,30) centred on (100,100) gives hw 20 and hh 10, so the corners are (80,90) and
		// (120,110).
		final float hw = Math.abs(x - startX) / 2, hh = Math.abs(y - startY) / 2;
		b.points[0] = cx - hw;
		b.points[1] = cy - hh;
		b.points[2] = cx + hw;
		b.points[3] = cy + hh;
		b.updateBounds();
		return hw != 0 && hh != 0;
	}

	@Override
	protected void buildPath(final BoxItem b, final Path path) {
		path.reset();
		// With fewer than four coordinates there is no second corner, so the path is left empty.
		if (b.pointCount < 4)
			return;
		// Taking min and max gives a correctly ordered box whichever way the pen was dragged.
		oval.set(Math.min(b.points[0], b.points[2]), Math.min(b.points[1], b.points[3]), Math.max(b.points[0], b.points[2]),
				Math.max(b.points[1], b.points[3]));
		if (type == 4)
			path.addOval(oval, Path.Direction.CW);
		else
			path.addRect(oval, Path.Direction.CW);
	}

	@Override
	protected float[] samplePoints(final NoteItem item) {
		final BoxItem b = (BoxItem) item;
		final float l = Math.min(b.points[0], b.points[2]), t = Math.min(b.points[1], b.points[3]);
		final float r = Math.max(b.points[0], b.points[2]), bt = Math.max(b.points[1], b.points[3]);
		// The eight handles are the four corners, then the midpoints of the top, right, bottom and
		// left edges, mapped through the item's matrix.
		final float[] pts = { l, t, r, t, r, bt, l, bt, (l + r) / 2, t, r, (t + bt) / 2, (l + r) / 2, bt, l, (t + bt) / 2 };
		b.matrix.mapPoints(pts);
		return pts;
	}
}
