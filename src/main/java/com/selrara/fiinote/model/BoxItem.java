/*
 * Holds one box-type item as raw vertices plus a matrix. addPoint grows the parallel point and
 * pressure arrays, and updateBounds maps the vertex extent through the matrix, pads it by half the
 * stroke width and re-places any caption at the centre. Copies clone the arrays and the label, so
 * a copy can be edited apart from its source. write and readBody share one fixed field order; the
 * caption text is stored as a separate record after the box, with only a flag here.
 */
package com.selrara.fiinote.model;

import android.graphics.RectF;

import com.selrara.fiinote.model.item.PointNode;
import com.selrara.fiinote.widgets.EntryList;
import com.selrara.fiinote.util.TextReader;
import com.selrara.fiinote.util.TextWriter;

import java.io.IOException;

/**
 * A stroke or shape: its vertices as interleaved page x,y values (pointCount floats), drawn
 * through matrix, with an optional centred text label.
 */
public final class BoxItem extends NoteItem {
	/**
	 * x values sit at even indices and y at odd ones; pointCount counts floats, so a box has
	 * pointCount / 2 vertices.
	 */
	public float[] points;
	public int pointCount;
	/** Per vertex pen pressure (0 when the tool ignores pressure). */
	public short[] pressures;
	public boolean closed;
	public int color;
	public int fillColor;
	public int mode;
	public long flags;
	/** Stroke width in page units. */
	public float width;
	/** A negative value makes a lasso delete what it encloses instead of selecting it. */
	public float selectMode;
	public boolean stylus;
	public short baseWidth;
	public TextItem label;
	public int textWidth;
	/**
	 * Scratch rectangle for updateBounds, kept to avoid an allocation on every call.
	 */
	private final RectF tmp = new RectF();

	/**
	 * Starts with room for eight vertices; the arrays double when full.
	 */
	public BoxItem(final int type) {
		super(type);
		points = new float[16];
		pressures = new short[8];
	}

	public BoxItem(final int type, final int color, final float width) {
		this(type);
		this.color = color;
		this.width = width;
	}

	public final boolean hasCaption() {
		return label != null && label.text != null && label.text.length() != 0;
	}

	/**
	 * A border needs a colour whose alpha byte is not zero and a positive width.
	 */
	public final boolean hasBorder() {
		return (color & 0xff000000) != 0 && width > 0;
	}

	/** Appends a vertex, growing the arrays as needed. */
	public final void addPoint(final float x, final float y, final short pressure) {
		// Example: with 16 floats stored in a 16-slot array, 18 are needed, so points becomes 32
		// long; pressures, needing slot 8 of 8, becomes 16 long.
		if (pointCount + 2 > points.length) {
			final float[] n = new float[points.length * 2];
			System.arraycopy(points, 0, n, 0, pointCount);
			points = n;
		}
		if (pointCount / 2 + 1 > pressures.length) {
			final short[] n = new short[pressures.length * 2];
			System.arraycopy(pressures, 0, n, 0, pointCount / 2);
			pressures = n;
		}
		// The pressure index is taken before pointCount moves past the new x and y.
		pressures[pointCount / 2] = pressure;
		points[pointCount++] = x;
		points[pointCount++] = y;
	}

	public final float getTextX() {
		return (minX() + maxX()) / 2;
	}

	public final float getTextY() {
		return (minY() + maxY()) / 2;
	}

	private float minX() {
		float v = Float.MAX_VALUE;
		for (int i = 0; i < pointCount; i += 2)
			v = Math.min(v, points[i]);
		// With no vertices the Float.MAX_VALUE seed would leak out, so 0 is returned instead.
		return pointCount == 0 ? 0 : v;
	}

	private float maxX() {
		float v = -Float.MAX_VALUE;
		for (int i = 0; i < pointCount; i += 2)
			v = Math.max(v, points[i]);
		return pointCount == 0 ? 0 : v;
	}

	private float minY() {
		float v = Float.MAX_VALUE;
		for (int i = 1; i < pointCount; i += 2)
			v = Math.min(v, points[i]);
		return pointCount == 0 ? 0 : v;
	}

	private float maxY() {
		float v = -Float.MAX_VALUE;
		for (int i = 1; i < pointCount; i += 2)
			v = Math.max(v, points[i]);
		return pointCount == 0 ? 0 : v;
	}

	@Override
	public final void collectVertices(final EntryList out, final boolean mapped) {
		final float[] p = new float[2];
		for (int i = 0; i + 1 < pointCount; i += 2) {
			p[0] = points[i];
			p[1] = points[i + 1];
			// With mapped false the raw vertices are reported, without the matrix.
			if (mapped)
				matrix.mapPoints(p);
			out.add(PointNode.obtain(p[0], p[1]));
		}
	}

	@Override
	public final float getPadding() {
		return width / 2 + 1;
	}

	@Override
	public final float[] getPoints() {
		return points;
	}

	@Override
	public final void updateBounds() {
		if (pointCount == 0) {
			bounds.setEmpty();
			return;
		}
		tmp.set(minX(), minY(), maxX(), maxY());
		// Example: width 4, vertices x 10..50 and y 20..40, identity matrix: a pad of 3 gives
		// bounds 7, 17, 53, 43.
		matrix.mapRect(tmp);
		final float pad = getPadding();
		bounds.set(tmp.left - pad, tmp.top - pad, tmp.right + pad, tmp.bottom + pad);
		if (label != null) {
			label.matrix.set(matrix);
			// The label uses the box matrix, shifted so that its textWidth by height block is
			// centred on the vertex extent.
			label.matrix.preTranslate(getTextX() - textWidth / 2f, getTextY() - label.height / 2f);
			label.updateBounds();
		}
	}

	@Override
	public final void moveBy(final float dx, final float dy) {
		// The offset is added to the raw vertices, before the matrix applies.
		for (int i = 0; i < pointCount; i += 2) {
			points[i] += dx;
			points[i + 1] += dy;
		}
		updateBounds();
	}

	@Override
	public final NoteItem copy() {
		final BoxItem c = new BoxItem(type);
		copyInto(c);
		return c;
	}

	@Override
	final void copyFrom(final NoteItem other) {
		((BoxItem) other).copyInto(this);
	}

	/** Copies every field but the links into the other box. */
	public final void copyInto(final BoxItem c) {
		c.type = type;
		c.points = points.clone();
		c.pointCount = pointCount;
		c.pressures = pressures.clone();
		c.closed = closed;
		c.color = color;
		c.fillColor = fillColor;
		c.mode = mode;
		c.flags = flags;
		c.width = width;
		c.selectMode = selectMode;
		c.stylus = stylus;
		c.baseWidth = baseWidth;
		c.matrix.set(matrix);
		c.label = label == null ? null : (TextItem) label.copy();
		c.textWidth = textWidth;
		c.linked = linked;
		c.selected = selected;
		c.clipRect = clipRect;
		c.bounds.set(bounds);
	}

	@Override
	public final void write(final TextWriter w, final float[] m) throws IOException {
		w.writeInt(color);
		w.writeInt(fillColor);
		w.writeShort(mode);
		w.writeLong(flags);
		w.writeFloat(width);
		w.writeShort(closed ? 1 : 0);
		w.writeShort(stylus ? 1 : 0);
		w.writeShort(baseWidth);
		w.writeInt(textWidth);
		// m is a caller-supplied scratch array of at least nine floats for the matrix values.
		matrix.getValues(m);
		for (int i = 0; i < 9; i++)
			w.writeFloat(m[i]);
		w.writeInt(pointCount);
		for (int i = 0; i < pointCount; i++)
			w.writeFloat(points[i]);
		for (int i = 0; i < pointCount / 2; i++)
			w.writeShort(pressures[i]);
		// Only a flag is written here; the caption text follows as its own record, written by the
		// caller.
		w.writeShort(hasCaption() ? 1 : 0);
	}

	@Override
	final void readBody(final int version, final TextReader r, final float[] m) throws IOException {
		color = r.readInt();
		fillColor = r.readInt();
		mode = r.readShort();
		flags = r.readLong();
		width = r.readFloat();
		closed = r.readShort() != 0;
		stylus = r.readShort() != 0;
		baseWidth = (short) r.readShort();
		textWidth = r.readInt();
		for (int i = 0; i < 9; i++)
			m[i] = r.readFloat();
		matrix.setValues(m);
		pointCount = r.readInt();
		// Minimum lengths of 16 and 8 keep the doubling in addPoint from starting at zero after an
		// empty box is read.
		points = new float[Math.max(16, pointCount)];
		for (int i = 0; i < pointCount; i++)
			points[i] = r.readFloat();
		pressures = new short[Math.max(8, pointCount / 2)];
		for (int i = 0; i < pointCount / 2; i++)
			pressures[i] = (short) r.readShort();
		// The caption follows as its own type 40 record; ItemLayer.read attaches it when a
		// placeholder label says one was written.
		label = r.readShort() != 0 ? new TextItem(null) : null;
	}
}
