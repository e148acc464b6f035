package com.selrara.fiinote.drawing;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.NoteFiles;
import com.selrara.fiinote.model.NoteItem;

/**
 * Lines: a straight line (2) or arrow (6) from the down point to the release point; a polyline
 * (1) or polygon (11) whose vertices are where the pen rested or turned.
 */
public final class ConnectorTool extends NoteFiles {

	public ConnectorTool(final int type) {
		super(type);
	}

	private boolean isPolyline() {
		return type == 1 || type == 11;
	}

	@Override
	public void start(final NoteItem item, final float x, final float y, final short pressure, final float scale) {
		final BoxItem b = (BoxItem) item;
		b.addPoint(x, y, pressure);
		b.addPoint(x, y, pressure);
	}

	@Override
	public boolean addPoint(final NoteItem item, final boolean first, final float x, final float y, final short pressure, final Rect dirty,
			final Canvas canvas, final Path path, final float scale) {
		final BoxItem b = (BoxItem) item;
		if (isPolyline() && b.pointCount >= 4) {
			// A new vertex starts when the pen turns more than about 30 degrees.
			final float ax = b.points[b.pointCount - 4], ay = b.points[b.pointCount - 3];
			final float bx = b.points[b.pointCount - 2], by = b.points[b.pointCount - 1];
			final double a1 = Math.atan2(by - ay, bx - ax), a2 = Math.atan2(y - by, x - bx);
			double d = Math.abs(a1 - a2);
			if (d > Math.PI)
				d = 2 * Math.PI - d;
			final float seg = Math.abs(bx - ax) + Math.abs(by - ay);
			if (d > Math.PI / 6 && seg > 10 * density / scale) {
				b.addPoint(x, y, pressure);
				return true;
			}
		}
		b.points[b.pointCount - 2] = x;
		b.points[b.pointCount - 1] = y;
		return true;
	}

	@Override
	public boolean finish(final NoteItem item, final boolean pending, final float x, final float y) {
		final BoxItem b = (BoxItem) item;
		b.points[b.pointCount - 2] = x;
		b.points[b.pointCount - 1] = y;
		if (type == 11 && b.pointCount >= 6)
			b.closed = true;
		b.updateBounds();
		return b.points[0] != x || b.points[1] != y || b.pointCount > 4;
	}

	/** Finishes a line whose ends were snapped to anchors; a snapped tap still makes no line. */
	public static boolean finishSnapped(final NoteItem item, final boolean pending, final float x, final float y, final boolean startSnapped,
			final boolean endSnapped) {
		final BoxItem b = (BoxItem) item;
		b.points[b.pointCount - 2] = x;
		b.points[b.pointCount - 1] = y;
		b.updateBounds();
		return (startSnapped || endSnapped) && (b.points[0] != x || b.points[1] != y);
	}

	@Override
	protected void buildPath(final BoxItem b, final Path path) {
		super.buildPath(b, path);
		if (type == 6 && b.pointCount >= 4) {
			// The arrow head at the last vertex.
			final float ex = b.points[b.pointCount - 2], ey = b.points[b.pointCount - 1];
			final double a = Math.atan2(ey - b.points[b.pointCount - 3], ex - b.points[b.pointCount - 4]);
			final float len = Math.max(b.width * 4, 8);
			path.moveTo((float) (ex - len * Math.cos(a - 0.5)), (float) (ey - len * Math.sin(a - 0.5)));
			path.lineTo(ex, ey);
			path.lineTo((float) (ex - len * Math.cos(a + 0.5)), (float) (ey - len * Math.sin(a + 0.5)));
		}
	}
}
