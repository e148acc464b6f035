package com.selrara.fiinote.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;

import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.drawing.ColorPickTool;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.drawing.FrameTool;

/**
 * Draws and hit-tests the items of one type code. The registry in Constants holds one kind per
 * code; the kinds that can also be drawn with a pen are tools (pen.DrawableResolver).
 */
public abstract class ItemKinds {
	/** The eyedropper: picks a colour from the page. */
	public static final ColorPickTool ResourceCache = new ColorPickTool();
	/** Draws text frames (text boxes) on the page. */
	public static final FrameTool frameTool = new FrameTool();

	public int type;
	/** The paint an item is drawn with; set up by the kind before each draw. */
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	protected ItemKinds(final int type) {
		this.type = type;
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	/**
	 * Draws the item. textStyle is the page text paint (null for the registry's own), pageInfo
	 * the page look (its paper colour; null for white), width the page width in pixels.
	 */
	public abstract void draw(Context context, Constants C, Canvas canvas, NoteItem item, Path path, float zoom, TextPaint textStyle,
			NoteConfig pageInfo, boolean nightMode, int width, boolean preview);

	/**
	 * Draws the item in one flat colour that encodes its index (index + 1 is never 0), widened by
	 * scale page units, for pixel hit tests.
	 */
	public void drawItem(final Context context, final Constants C, final Canvas canvas, final NoteItem item, final Path path, final int index,
			final float scale) {
		final Paint p = C.state.hitPaint;
		p.setColor(0xff000000 | (index & 0xffffff));
		p.setStyle(Paint.Style.FILL);
		canvas.drawRect(item.bounds.left - scale, item.bounds.top - scale, item.bounds.right + scale, item.bounds.bottom + scale, p);
	}

	/**
	 * Tests the item against the bitmap left by a ThumbnailRenderer pass: true when one of its
	 * sample points, mapped by zoom, the offset (x, y) and scale, falls on a painted pixel.
	 */
	public boolean collides(final Bitmap bitmap, final NoteItem item, final float scale, final float zoom, final int x, final int y) {
		final float[] pts = samplePoints(item);
		for (int i = 0; i + 1 < pts.length; i += 2) {
			if (painted(bitmap, (int) ((pts[i] * zoom - x) * scale), (int) ((pts[i + 1] * zoom - y) * scale)))
				return true;
		}
		return false;
	}

	/** Page points that stand for the item in hit tests: its bounds' corners and centre. */
	protected float[] samplePoints(final NoteItem item) {
		final float l = item.bounds.left, t = item.bounds.top, r = item.bounds.right, b = item.bounds.bottom;
		return new float[] { l, t, r, t, l, b, r, b, (l + r) / 2, (t + b) / 2 };
	}

	protected static boolean painted(final Bitmap bitmap, final int bx, final int by) {
		return bx >= 0 && by >= 0 && bx < bitmap.getWidth() && by < bitmap.getHeight() && (bitmap.getPixel(bx, by) >>> 24) != 0;
	}

	/** The text an item carries (a text item's text, a box's label text), or null. */
	public static FiiSpannableStringBuilder textOf(final NoteItem item) {
		if (item instanceof TextItem)
			return ((TextItem) item).text;
		if (item instanceof BoxItem && ((BoxItem) item).label != null)
			return ((BoxItem) item).label.text;
		return null;
	}

	public static boolean isTextual(final NoteItem item) {
		return item instanceof TextItem || item instanceof BoxItem && ((BoxItem) item).label != null;
	}

	/** Items that can be picked up on their own (not page-style items). */
	public static boolean isSelectable(final NoteItem item) {
		return item != null && item.type != 20;
	}

	/** Strokes drawn by hand, as opposed to shapes built from a few vertices. */
	public static boolean isFreehand(final NoteItem item) {
		return item != null && (item.type == 0 || item.type == 5 || item.type == 12 || item.type == 20);
	}

	/** Closed shapes that have a box style (a fill or a caption can show inside them). */
	public static boolean hasBoxStyle(final NoteItem item) {
		return item instanceof BoxItem && (item.type == 3 || item.type == 4 || item.type == 11 && ((BoxItem) item).closed);
	}

	/** True when the item is rotated, scaled or skewed by its matrix. */
	public static boolean isTransformed(final NoteItem item) {
		if (item instanceof BoxItem)
			return !((BoxItem) item).matrix.isIdentity();
		if (item instanceof TextItem) {
			final float[] v = new float[9];
			((TextItem) item).matrix.getValues(v);
			return v[0] != 1 || v[1] != 0 || v[3] != 0 || v[4] != 1;
		}
		return false;
	}
}
