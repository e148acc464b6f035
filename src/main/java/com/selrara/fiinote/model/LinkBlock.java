package com.selrara.fiinote.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.model.item.PointNode;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.widgets.EntryList;

/**
 * Shapes built from a few vertices (lines, polylines, rectangles, ellipses). Their vertices are
 * anchors other lines can snap to, and a linked shape shows a link badge.
 */
public abstract class LinkBlock extends DrawableResolver {
	private static final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Where a vertex drag began, and the dragged vertex's first position (page units). */
	public float originX, originY;
	public final float[] offset = new float[2];
	private int vertex = -1;
	private final float[] tmp = new float[2];
	private final Matrix inverse = new Matrix();

	protected LinkBlock(final int type) {
		super(type, 0xff000000, 2);
	}

	@Override
	public int getGridSnap() {
		return 0;
	}

	@Override
	public boolean needsFullRedraw() {
		return true;
	}

	/** The shape being spanned is shown over the page until it is finished. */
	@Override
	public boolean drawsOverlay() {
		return true;
	}

	/** Picks the vertex of the shape nearest to (x, y) within 24 dp to drag. */
	public void startDrag(final BoxItem path, final float x, final float y) {
		originX = x;
		originY = y;
		vertex = -1;
		float best = 24 * AppSettings.density;
		for (int i = 0; i + 1 < path.pointCount; i += 2) {
			tmp[0] = path.points[i];
			tmp[1] = path.points[i + 1];
			path.matrix.mapPoints(tmp);
			final float d = Math.abs(tmp[0] - x) + Math.abs(tmp[1] - y);
			if (d < best) {
				best = d;
				vertex = i;
				offset[0] = tmp[0];
				offset[1] = tmp[1];
			}
		}
	}

	/** Moves the picked vertex with the pen; false when no vertex was picked. */
	public boolean drag(final BoxItem path, final int pointerId, final boolean pressed, final float x, final float y) {
		if (vertex < 0)
			return false;
		placeVertex(path, offset[0] + x - originX, offset[1] + y - originY);
		return true;
	}

	/**
	 * Drops the vertex; the ends of lines that sat on it (handles) move along. True when the
	 * shape changed.
	 */
	public boolean endDrag(final Context context, final BoxItem path, final int pointerId, final boolean pressed, final float x, final float y,
			final EntryList handles) {
		if (vertex < 0 || pressed)
			return false;
		final float nx = offset[0] + x - originX, ny = offset[1] + y - originY;
		placeVertex(path, nx, ny);
		for (NoteItem it = AppSettings.currentNote == null ? null : (NoteItem) AppSettings.currentNote.layer.head; it != null; it = (NoteItem) it.next) {
			if (it == path || !(it instanceof BoxItem))
				continue;
			final BoxItem line = (BoxItem) it;
			for (PointNode h = (PointNode) handles.head; h != null; h = (PointNode) h.next) {
				if (Math.abs(h.x - offset[0]) > 1 || Math.abs(h.y - offset[1]) > 1)
					continue;
				for (int i = 0; i + 1 < line.pointCount; i += line.pointCount - 2) {
					if ((int) (line.points[i] + .5f) == (int) (h.x + .5f) && (int) (line.points[i + 1] + .5f) == (int) (h.y + .5f)) {
						line.points[i] = nx;
						line.points[i + 1] = ny;
						line.updateBounds();
					}
					if (line.pointCount <= 2)
						break;
				}
			}
		}
		vertex = -1;
		return true;
	}

	private void placeVertex(final BoxItem path, final float x, final float y) {
		tmp[0] = x;
		tmp[1] = y;
		if (path.matrix.invert(inverse))
			inverse.mapPoints(tmp);
		path.points[vertex] = tmp[0];
		path.points[vertex + 1] = tmp[1];
		path.updateBounds();
	}

	/** Draws the link badge of a linked box at its top right corner. */
	public static void drawLinks(final Constants.Paints res, final Canvas canvas, final BoxItem box, final float zoom, final boolean nightMode,
			final int width) {
		if (!box.linked)
			return;
		final float r = 5 * AppSettings.density / Math.max(zoom, 0.1f);
		res.linkPaint.setStyle(Paint.Style.FILL);
		res.linkPaint.setColor(nightMode ? 0xff6fa8ff : 0xff1e64c8);
		canvas.drawCircle(box.bounds.right, box.bounds.top, r, res.linkPaint);
	}

	/** Draws the numbered link badge of a linked item for the hit bitmap; returns the next number. */
	public int drawLink(final Canvas canvas, final NoteItem item, final int index, final float zoom) {
		markPaint.setStyle(Paint.Style.FILL);
		markPaint.setColor(0xff000000 | (index & 0xffffff));
		final float r = 12 * AppSettings.density / Math.max(zoom, 0.1f);
		canvas.drawCircle(item.bounds.right, item.bounds.top, r, markPaint);
		return index + 1;
	}

	/** Draws thin straight guides between the shape's vertices while it is edited. */
	public static void drawGuides(final Paint guide, final Canvas c, final BoxItem box, final float scale) {
		guide.setStrokeWidth(AppSettings.density / Math.max(scale, 0.1f));
		c.save();
		c.concat(box.matrix);
		for (int i = 2; i + 1 < box.pointCount; i += 2)
			c.drawLine(box.points[i - 2], box.points[i - 1], box.points[i], box.points[i + 1], guide);
		c.restore();
	}

	/** A small cross where the dragged vertex is. */
	public static void drawCursor(final Canvas c, final float x, final float y, final float scale) {
		final float r = 6 * AppSettings.density / Math.max(scale, 0.1f);
		ThemeColors.handleStrokePaint.setStrokeWidth(AppSettings.density / Math.max(scale, 0.1f));
		c.drawLine(x - r, y, x + r, y, ThemeColors.handleStrokePaint);
		c.drawLine(x, y - r, x, y + r, ThemeColors.handleStrokePaint);
	}

	/** A translucent ring around a handle being pressed. */
	public static void drawHighlight(final Canvas c, final float x, final float y, final float scale) {
		markPaint.setStyle(Paint.Style.FILL);
		markPaint.setColor(0x403399ff);
		c.drawCircle(x, y, 24 * AppSettings.density / Math.max(scale, 0.1f), markPaint);
	}

	/** The dot shown under the finger while a text handle is dragged. */
	public static void drawTouchPoint(final Canvas c, final float x, final float y, final float scale) {
		markPaint.setStyle(Paint.Style.FILL);
		markPaint.setColor(0x603399ff);
		c.drawCircle(x, y, 10 * AppSettings.density / Math.max(scale, 0.1f), markPaint);
	}
}
