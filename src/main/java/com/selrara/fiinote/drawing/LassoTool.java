/*
 * Lasso selection. The pen's path builds up in a closed BoxItem. On release, finish turns that
 * path into a Region and sets each item's selected flag from whether its bounds centre falls
 * inside. finish always returns false, so the lasso is only drawn as an overlay while the pen is
 * down.
 */
package com.selrara.fiinote.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.text.TextPaint;

import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

/**
 * The lasso (75): a closed path around items. On release the items whose centre lies inside
 * are marked selected; the lasso itself never joins the layer.
 */
public final class LassoTool extends DrawableResolver {
	private final Path outline = new Path();

	public LassoTool() {
		super(75, 0xff3399ff, 1);
	}

	@Override
	public boolean drawsOverlay() {
		return true;
	}

	@Override
	public boolean needsFullRedraw() {
		return true;
	}

	@Override
	public NoteItem createItem(final int color, final float[] buffer, final float scale) {
		final BoxItem b = new BoxItem(type, ThemeColors.selectionColor, 1 / scale);
		b.closed = true;
		return b;
	}

	@Override
	public boolean finish(final NoteItem item, final boolean pending, final float x, final float y) {
		final BoxItem b = (BoxItem) item;
		b.addPoint(x, y, (short) 0);
		// Fewer than six stored entries, or no open note, cannot make an area, so the existing
		// selections are left unchanged.
		if (b.pointCount < 6 || AppSettings.currentNote == null)
			return false;
		buildPath(b, outline);
		outline.close();
		// setPath needs a clip region; this wide square covers the page coordinates the path can
		// reach.
		final Region clip = new Region(-100000, -100000, 100000, 100000);
		final Region inside = new Region();
		inside.setPath(outline, clip);
		// Every item is assigned, not just the hits, so items outside the lasso lose any earlier
		// selection. The centres are truncated to ints for Region.contains.
		for (NoteItem it = (NoteItem) AppSettings.currentNote.layer.head; it != null; it = (NoteItem) it.next)
			it.selected = inside.contains((int) it.bounds.centerX(), (int) it.bounds.centerY());
		return false;
	}

	@Override
	public void draw(final Context context, final Constants C, final Canvas canvas, final NoteItem item, final Path path, final float zoom,
			final TextPaint textStyle, final NoteConfig pageInfo, final boolean nightMode, final int width, final boolean preview) {
		final BoxItem b = (BoxItem) item;
		buildPath(b, path);
		// The paint is shared through ThemeColors, so its colour is set again on each draw.
		ThemeColors.lassoPaint.setColor(ThemeColors.selectionColor);
		canvas.drawPath(path, ThemeColors.lassoPaint);
	}
}
