package com.selrara.fiinote.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;

import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.colorpicker.ColorPicker;
import com.selrara.fiinote.editor.core.EditorTouchHandler;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.storage.AppSettings;

/**
 * The eraser (7). With a positive size it paints over with the paper colour; with a negative
 * size (the knife) it removes every item its stroke crosses.
 */
public final class EraserTool extends DrawableResolver {
	private final RectF hit = new RectF();

	public EraserTool() {
		super(7, 0xffffffff, 20);
	}

	/** Takes the eraser size the palette keeps (negative for the knife). */
	@Override
	public void apply(final int penId, final Context context, final ColorPicker palette) {
		setSize(palette.prefs.getFloat("eraser", size));
	}

	/** The knife's cut line is only shown over the page, never painted into it. */
	@Override
	public boolean drawsOverlay() {
		return size < 0;
	}

	@Override
	public boolean finish(final NoteItem item, final boolean pending, final float x, final float y) {
		if (size >= 0)
			return super.finish(item, pending, x, y);
		final BoxItem b = (BoxItem) item;
		b.addPoint(x, y, (short) 0);
		if (AppSettings.currentNote == null)
			return false;
		final float r = 4 * density;
		NoteItem next;
		for (NoteItem it = (NoteItem) AppSettings.currentNote.layer.head; it != null; it = next) {
			next = (NoteItem) it.next;
			for (int i = 0; i + 1 < b.pointCount; i += 2) {
				hit.set(b.points[i] - r, b.points[i + 1] - r, b.points[i] + r, b.points[i + 1] + r);
				if (RectF.intersects(hit, it.bounds) && crosses(it, b.points[i], b.points[i + 1], r)) {
					EditorTouchHandler.registerLinkTarget(it);
					break;
				}
			}
		}
		AppSettings.currentNote.layer.update(AppSettings.currentNote);
		return false;
	}

	/** Whether the point comes within r of one of the item's own segments (or its box). */
	private static boolean crosses(final NoteItem it, final float x, final float y, final float r) {
		if (!(it instanceof BoxItem))
			return true;
		final BoxItem b = (BoxItem) it;
		final float[] p = new float[b.pointCount];
		System.arraycopy(b.points, 0, p, 0, b.pointCount);
		b.matrix.mapPoints(p);
		final float rr = r + b.width / 2;
		for (int i = 0; i + 3 < p.length; i += 2) {
			if (segDist(x, y, p[i], p[i + 1], p[i + 2], p[i + 3]) <= rr)
				return true;
		}
		return p.length == 2 && Math.hypot(x - p[0], y - p[1]) <= rr;
	}

	private static float segDist(final float px, final float py, final float ax, final float ay, final float bx, final float by) {
		final float dx = bx - ax, dy = by - ay;
		final float l2 = dx * dx + dy * dy;
		float t = l2 == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / l2;
		t = Math.max(0, Math.min(1, t));
		return (float) Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
	}

	@Override
	public void draw(final Context context, final Constants C, final Canvas canvas, final NoteItem item, final Path path, final float zoom,
			final TextPaint textStyle, final NoteConfig pageInfo, final boolean nightMode, final int width, final boolean preview) {
		final BoxItem b = (BoxItem) item;
		// Erased ink takes the paper colour.
		b.color = nightMode ? 0xff202020 : pageInfo == null ? 0xffffffff : pageInfo.bgColor | 0xff000000;
		super.draw(context, C, canvas, item, path, zoom, textStyle, pageInfo, nightMode, width, preview);
	}
}
