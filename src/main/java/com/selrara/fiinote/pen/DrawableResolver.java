package com.selrara.fiinote.pen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;

import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.R;
import com.selrara.fiinote.colorpicker.ColorPicker;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.editor.render.PressureWidth;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.model.NoteItem;

/**
 * A kind that can also be drawn on the page with a pen: makes the item on touch down, grows it
 * with each point and says on release whether it joins the layer. Items are BoxItems drawn as a
 * path through their vertices.
 */
public abstract class DrawableResolver extends ItemKinds {
	/** Whether the stroke width follows the pen pressure. */
	public boolean pressureSensitive;
	/** The colour and width (page units) new items get; a negative width is a mode of the tool. */
	public int color;
	protected float size;
	protected int variant;
	/** 1 when closed shapes of this tool are filled with a light tint of their colour. */
	public int fill;
	protected float density = 1;
	private float lastX, lastY;

	protected DrawableResolver(final int type, final int color, final float size) {
		super(type);
		this.color = color;
		this.size = size;
	}

	public final void setDensity(final float density) {
		this.density = density;
	}

	public float getSize() {
		return size;
	}

	public void setSize(final float size) {
		this.size = size;
	}

	public int getStyle() {
		return variant;
	}

	/** The alpha of the tool's colour, 0..255. */
	public int getOpacity() {
		return color >>> 24;
	}

	public int getPressure() {
		return pressureSensitive ? 1 : 0;
	}

	public int getFill() {
		return fill;
	}

	/**
	 * Takes the width, opacity and fill the palette keeps for the pen id (what the pen settings
	 * dialog saved for it).
	 */
	public void apply(final int penId, final Context context, final ColorPicker palette) {
		size = palette.getPenWidth(penId, size);
		final int alpha = palette.getPenOpacity(penId, color >>> 24);
		color = (color & 0xffffff) | (alpha << 24);
		fill = palette.getPenSetting(penId, fill);
	}

	/** A tool variant chosen by the host (for the handwriting kind, the selection state). */
	public void setVariant(final int variant) {
		this.variant = variant;
	}

	/** The grid step class the tool snaps to; negative for no grid snapping. */
	public int getGridSnap() {
		return -1;
	}

	/** True when the item being drawn is shown on the overlay instead of the page cache. */
	public boolean drawsOverlay() {
		return false;
	}

	/** True when each new point changes the whole item, so the view redraws fully. */
	public boolean needsFullRedraw() {
		return false;
	}

	/** Makes the item a new stroke starts; color is the palette's colour for the current slot. */
	public NoteItem createItem(final int color, final float[] buffer, final float scale) {
		final BoxItem b = new BoxItem(type, color != 0 ? color : this.color, size / scale);
		if (fill != 0)
			b.fillColor = (b.color & 0xffffff) | 0x10000000;
		return b;
	}

	public void start(final NoteItem item, final float x, final float y, final short pressure, final float scale) {
		((BoxItem) item).addPoint(x, y, pressure);
		lastX = x;
		lastY = y;
	}

	/**
	 * Adds a point and draws the new piece onto the canvas; the area touched is added to dirty
	 * (page units). Returns false when the point was refused.
	 */
	public boolean addPoint(final NoteItem item, final boolean first, final float x, final float y, final short pressure, final Rect dirty,
			final Canvas canvas, final Path path, final float scale) {
		final BoxItem b = (BoxItem) item;
		b.addPoint(x, y, pressure);
		if (canvas != null) {
			setupPaint(b, pressure);
			canvas.drawLine(lastX, lastY, x, y, paint);
		}
		final float pad = b.width + 2;
		union(dirty, (int) (Math.min(lastX, x) - pad), (int) (Math.min(lastY, y) - pad), (int) (Math.max(lastX, x) + pad + 1),
				(int) (Math.max(lastY, y) + pad + 1));
		lastX = x;
		lastY = y;
		return true;
	}

	/** Ends the stroke; true when the item is kept and joins the layer. */
	public boolean finish(final NoteItem item, final boolean pending, final float x, final float y) {
		final BoxItem b = (BoxItem) item;
		if (b.pointCount == 0)
			return false;
		if (x != lastX || y != lastY)
			b.addPoint(x, y, b.pointCount >= 2 ? b.pressures[b.pointCount / 2 - 1] : 0);
		b.updateBounds();
		return true;
	}

	protected static void union(final Rect dirty, final int l, final int t, final int r, final int b) {
		if (dirty.right == Integer.MIN_VALUE)
			dirty.set(l, t, r, b);
		else
			dirty.union(l, t, r, b);
	}

	/** Sets paint to the item's stroke colour and width (widened by pressure when used). */
	protected void setupPaint(final BoxItem b, final short pressure) {
		paint.setXfermode(null);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(b.color);
		float w = b.width;
		if (pressureSensitive && b.stylus && pressure > 0)
			w = PressureWidth.compute(w, pressure, false, 1);
		paint.setStrokeWidth(Math.max(w, 0.5f));
	}

	/** Builds the outline the item is drawn with into path (page units, before the matrix). */
	protected void buildPath(final BoxItem b, final Path path) {
		path.reset();
		if (b.pointCount < 2)
			return;
		path.moveTo(b.points[0], b.points[1]);
		if (b.pointCount == 2)
			path.lineTo(b.points[0] + 0.1f, b.points[1]);
		for (int i = 2; i + 1 < b.pointCount; i += 2) {
			// Freehand strokes are smoothed through the midpoints of their segments.
			if (i + 3 < b.pointCount && isFreehand(b)) {
				path.quadTo(b.points[i], b.points[i + 1], (b.points[i] + b.points[i + 2]) / 2, (b.points[i + 1] + b.points[i + 3]) / 2);
			} else {
				path.lineTo(b.points[i], b.points[i + 1]);
			}
		}
		if (b.closed)
			path.close();
	}

	@Override
	public void draw(final Context context, final Constants C, final Canvas canvas, final NoteItem item, final Path path, final float zoom,
			final TextPaint textStyle, final NoteConfig pageInfo, final boolean nightMode, final int width, final boolean preview) {
		final BoxItem b = (BoxItem) item;
		canvas.save();
		canvas.concat(b.matrix);
		buildPath(b, path);
		if ((b.fillColor & 0xff000000) != 0 && b.pointCount >= 4) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(b.fillColor);
			canvas.drawPath(path, paint);
		}
		if (pressureSensitive && b.stylus && b.pointCount >= 4) {
			// Pressure strokes are drawn segment by segment, each with its own width.
			for (int i = 2; i + 1 < b.pointCount; i += 2) {
				setupPaint(b, b.pressures[i / 2]);
				canvas.drawLine(b.points[i - 2], b.points[i - 1], b.points[i], b.points[i + 1], paint);
			}
		} else {
			setupPaint(b, (short) 0);
			if (nightMode && (b.color & 0xffffff) == 0)
				paint.setColor(0xffe0e0e0);
			canvas.drawPath(path, paint);
		}
		canvas.restore();
		if (b.hasCaption())
			C.getRenderer(40).draw(context, C, canvas, b.label, path, zoom, textStyle, pageInfo, nightMode, width, preview);
	}

	@Override
	public void drawItem(final Context context, final Constants C, final Canvas canvas, final NoteItem item, final Path path, final int index,
			final float scale) {
		final BoxItem b = (BoxItem) item;
		final Paint p = C.state.hitPaint;
		p.setColor(0xff000000 | (index & 0xffffff));
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(b.width + scale * 2);
		p.setStrokeCap(Paint.Cap.ROUND);
		canvas.save();
		canvas.concat(b.matrix);
		buildPath(b, path);
		canvas.drawPath(path, p);
		if ((b.fillColor & 0xff000000) != 0 || ItemKinds.hasBoxStyle(b)) {
			p.setStyle(Paint.Style.FILL);
			canvas.drawPath(path, p);
		}
		canvas.restore();
	}

	@Override
	protected float[] samplePoints(final NoteItem item) {
		final BoxItem b = (BoxItem) item;
		final float[] pts = new float[b.pointCount];
		System.arraycopy(b.points, 0, pts, 0, b.pointCount);
		b.matrix.mapPoints(pts);
		return pts;
	}

	/** The tool bar icon of a kind; theme 0 is the light theme (dark icons). */
	public static int getIconResource(final int kind, final int theme) {
		final boolean dark = theme != 0;
		switch (kind) {
		case 7:
			return dark ? R.drawable.eraser_w : R.drawable.eraser_b;
		case 75:
			return dark ? R.drawable.select_w : R.drawable.select_b;
		case 12:
			return R.drawable.highlight;
		case 1: case 2: case 3: case 4: case 6: case 11:
			return R.drawable.hl_shape;
		default:
			return dark ? R.drawable.brush_color_w : R.drawable.brush_color_b;
		}
	}

	/** The icon of the handwriting panel's tool state: 0 pen, 1 eraser, 2 knife eraser, 3 select. */
	public static int resolve(final int status, final boolean dark) {
		switch (status) {
		case 1:
			return dark ? R.drawable.eraser_w : R.drawable.eraser_b;
		case 2:
			return dark ? R.drawable.e_knife_w : R.drawable.e_knife_b;
		case 3:
			return dark ? R.drawable.select_w : R.drawable.select_b;
		default:
			return dark ? R.drawable.brush_color_w : R.drawable.brush_color_b;
		}
	}

	/** The swatch icon drawn for a pen colour on a light or dark menu. */
	public static int iconFor(final int color, final boolean dark) {
		return dark ? R.drawable.brush_color_w : R.drawable.brush_color_b;
	}
}
