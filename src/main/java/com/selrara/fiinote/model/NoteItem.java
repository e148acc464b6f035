package com.selrara.fiinote.model;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.selrara.fiinote.model.item.PointNode;
import com.selrara.fiinote.storage.loading.LoadTask;
import com.selrara.fiinote.widgets.BaseNode;
import com.selrara.fiinote.widgets.EntryList;
import com.selrara.fiinote.util.TextReader;
import com.selrara.fiinote.util.TextWriter;

import java.io.IOException;

/**
 * One element on a note page (stroke, shape, text, attachment, group), linked into an ItemLayer.
 */
public abstract class NoteItem extends BaseNode {
	public int type;
	public final RectF bounds = new RectF();
	public boolean selected;
	public boolean linked;
	/** Maps the item's own coordinates onto the page (identity for attachments and groups). */
	public final Matrix matrix = new Matrix();
	/** The area a group clipped this item to, kept when the group is taken apart. */
	public RectF clipRect;

	protected NoteItem(int type) {
		this.type = type;
	}

	/** Writes the record body; the type short is written by the layer. */
	public abstract void write(TextWriter w, float[] m) throws IOException;

	abstract void readBody(int version, TextReader r, float[] m) throws IOException;

	public abstract NoteItem copy();

	public abstract void updateBounds();

	/** Moves the item by the given page offset. */
	public abstract void moveBy(float dx, float dy);

	/** Takes over every field of the other item of the same class (links stay). */
	abstract void copyFrom(NoteItem other);

	/** Exchanges contents with the other item of the same class; the list links stay put. */
	public final void swapWith(final NoteItem other) {
		final NoteItem tmp = copy();
		tmp.selected = selected;
		tmp.clipRect = clipRect;
		copyFrom(other);
		other.copyFrom(tmp);
	}

	/**
	 * Scales by scale and turns by rotate degrees about (px, py), then moves by (dx, dy); work is
	 * a scratch matrix.
	 */
	public void transform(final float scale, final float rotate, final float dx, final float dy, final float px, final float py,
			final Matrix work) {
		work.setScale(scale, scale, px, py);
		work.postRotate(rotate, px, py);
		work.postTranslate(dx, dy);
		matrix.postConcat(work);
		updateBounds();
	}

	public final void appendCopyTo(final EntryList output, final boolean select) {
		final NoteItem c = copy();
		c.selected = select;
		output.add(c);
	}

	/** How far the drawn item reaches beyond its bounds (half a stroke width). */
	public float getPadding() {
		return 1;
	}

	/** Adds the item's corner points (a shape's vertices) to out, mapped onto the page. */
	public void collectVertices(final EntryList out, final boolean mapped) {
		out.add(PointNode.obtain(bounds.left, bounds.top));
		out.add(PointNode.obtain(bounds.right, bounds.top));
		out.add(PointNode.obtain(bounds.right, bounds.bottom));
		out.add(PointNode.obtain(bounds.left, bounds.bottom));
	}

	/** The item's vertices as interleaved x,y values, or null. */
	public float[] getPoints() {
		return null;
	}

	/**
	 * Reads one record; returns a NoteItem, a TextBoxState (type 50) or null for an unknown
	 * record whose body could not be skipped.
	 */
	public static Object read(final int version, final String dir, final String name, final TextReader r, final int ab,
			final boolean flippable, final LoadTask bgLoading, final float[] m, final int viewW, final Paint.FontMetricsInt fontOrNull) throws IOException {
		final int type = r.readShort();
		if (type == TextBoxState.TYPE) {
			final TextBoxState s = new TextBoxState();
			s.read(r);
			return s;
		}
		final NoteItem item = create(type);
		item.readBody(version, r, m);
		if (item instanceof TextItem && !flippable) {
			((TextItem) item).flipped = false;
		}
		item.updateBounds();
		return item;
	}

	/** Makes an empty item of the given type code. */
	public static NoteItem create(final int type) throws IOException {
		switch (type) {
		case 9:
			return new AttachmentItem();
		case 40:
			return new TextItem(null);
		case 60:
			return new ElementChange();
		default:
			if (type < 0 || type > 60)
				throw new IOException("item type " + type);
			return new BoxItem(type);
		}
	}
}
