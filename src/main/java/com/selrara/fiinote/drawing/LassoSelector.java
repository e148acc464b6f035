package com.selrara.fiinote.drawing;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.selrara.fiinote.editor.render.ThumbnailRenderer;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;

import java.util.HashSet;

/**
 * The erase lasso: the path the pen draws (in scrolled view pixels) and the items it runs over,
 * read from the index colours a ThumbnailRenderer left in its bitmap.
 */
public final class LassoSelector {
	public static final Path path = new Path();
	public static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static {
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0x203399ff);
	}
	public boolean hasPath;
	private float startX, startY, lastX, lastY;
	private int points;
	private float length;

	public final void moveTo(final float x, final float y) {
		path.reset();
		path.moveTo(x, y);
		startX = lastX = x;
		startY = lastY = y;
		points = 1;
		length = 0;
	}

	/** Extends the path; true once the first segment exists. The segment's area goes to dirty. */
	public final boolean lineTo(final float x, final float y, final boolean first, final Rect dirty) {
		path.lineTo(x, y);
		length += Math.abs(x - lastX) + Math.abs(y - lastY);
		final int l = (int) Math.min(lastX, x) - 2, t = (int) Math.min(lastY, y) - 2;
		final int r = (int) Math.max(lastX, x) + 3, b = (int) Math.max(lastY, y) + 3;
		if (dirty.right == Integer.MIN_VALUE)
			dirty.set(l, t, r, b);
		else
			dirty.union(l, t, r, b);
		lastX = x;
		lastY = y;
		points++;
		return points == 2;
	}

	/** True when the pen came back near where it started after going round something. */
	public final boolean isClosedPath() {
		final float near = 40 * AppSettings.density;
		return points > 3 && length > near * 2 && Math.abs(lastX - startX) < near && Math.abs(lastY - startY) < near;
	}

	/** Clears the hits and collects what lies under the start point. */
	public final void beginCollect(final ThumbnailRenderer renderer, final HashSet<NoteItem> hits, final ItemLayer layer, final float x,
			final float y, final int w, final int h) {
		hits.clear();
		collect(renderer, hits, layer, x, y, w, h);
	}

	/** Adds the item whose index colour lies under (x, y) in the renderer's bitmap. */
	public final void collect(final ThumbnailRenderer renderer, final HashSet<NoteItem> hits, final ItemLayer layer, final float x,
			final float y, final int w, final int h) {
		final int index = renderer.hitTest(x, y, w, h);
		if (index >= 0) {
			final NoteItem item = layer.findItemAt(index, false, null, true);
			if (item != null && !item.linked)
				hits.add(item);
		}
	}
}
