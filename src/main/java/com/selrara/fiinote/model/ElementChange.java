/*
 * Holds a group as a list of child items: moves, transforms and bounds are passed to the children
 * or rebuilt from them, and addComplexity walks nested groups recursively. Serialisation writes
 * each child as a type code plus body, with a box's caption as an extra type 40 record straight
 * after it, and readBody folds such records back into the box.
 */
package com.selrara.fiinote.model;

import com.selrara.fiinote.util.TextReader;
import com.selrara.fiinote.util.TextWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A group of items (type 60) that moves and scales as one. backgroundFile names a picture the
 * group was rendered to; the file is deleted when the last group using it goes.
 */
public final class ElementChange extends NoteItem {
	public final ArrayList<NoteItem> children = new ArrayList<NoteItem>();
	public String backgroundFile;

	public ElementChange() {
		super(60);
	}

	/** Adds the item's drawing cost to n: one per item, groups counting their children. */
	public static int addComplexity(final NoteItem item, int n) {
		if (item instanceof ElementChange) {
			for (final NoteItem c : ((ElementChange) item).children)
				n = addComplexity(c, n);
			return n;
		}
		// Long strokes cost more: a box with 450 floats counts 1 + 450 / 200 = 3.
		if (item instanceof BoxItem)
			return n + 1 + ((BoxItem) item).pointCount / 200;
		return n + 1;
	}

	@Override
	public final void updateBounds() {
		bounds.setEmpty();
		// The first child with non-empty bounds is copied, and later ones widen it; with no
		// children the bounds stay empty.
		for (final NoteItem c : children) {
			if (bounds.isEmpty())
				bounds.set(c.bounds);
			else
				bounds.union(c.bounds);
		}
	}

	@Override
	public final void moveBy(final float dx, final float dy) {
		for (final NoteItem c : children)
			c.moveBy(dx, dy);
		updateBounds();
	}

	@Override
	public final void transform(final float scale, final float rotate, final float dx, final float dy, final float px, final float py,
			final android.graphics.Matrix work) {
		for (final NoteItem c : children)
			c.transform(scale, rotate, dx, dy, px, py, work);
		updateBounds();
	}

	@Override
	final void copyFrom(final NoteItem o) {
		final ElementChange g = (ElementChange) o;
		children.clear();
		children.addAll(g.children);
		backgroundFile = g.backgroundFile;
		linked = g.linked;
		selected = g.selected;
		clipRect = g.clipRect;
		bounds.set(g.bounds);
	}

	@Override
	public final float getPadding() {
		// The widest child padding, or 0 for an empty group.
		float p = 0;
		for (final NoteItem c : children)
			p = Math.max(p, c.getPadding());
		return p;
	}

	@Override
	public final NoteItem copy() {
		final ElementChange c = new ElementChange();
		for (final NoteItem i : children)
			c.children.add(i.copy());
		c.backgroundFile = backgroundFile;
		c.linked = linked;
		c.bounds.set(bounds);
		return c;
	}

	@Override
	public final void write(final TextWriter w, final float[] m) throws IOException {
		w.writeString(backgroundFile);
		w.writeShort(linked ? 1 : 0);
		// Example: three children, one of them a captioned box, give a count of 4.
		int n = children.size();
		for (final NoteItem c : children)
			if (c instanceof BoxItem && ((BoxItem) c).hasCaption())
				n++;
		// A caption is its own record right after its box, so it counts too.
		w.writeInt(n);
		for (final NoteItem c : children) {
			w.writeShort(c.type);
			c.write(w, m);
			if (c instanceof BoxItem && ((BoxItem) c).hasCaption()) {
				w.writeShort(40);
				((BoxItem) c).label.write(w, m);
			}
		}
	}

	@Override
	final void readBody(final int version, final TextReader r, final float[] m) throws IOException {
		backgroundFile = r.readString();
		linked = r.readShort() != 0;
		// n counts caption records too, so it can exceed the number of children added.
		final int n = r.readInt();
		BoxItem lastBox = null;
		for (int i = 0; i < n; i++) {
			final NoteItem c = create(r.readShort());
			c.readBody(version, r, m);
			c.updateBounds();
			// A text record right after a box that read a caption flag becomes that box's label
			// and is not added as a child.
			if (lastBox != null && c instanceof TextItem) {
				lastBox.label = (TextItem) c;
				lastBox.updateBounds();
				lastBox = null;
				continue;
			}
			// Only a box expecting a caption is remembered, and only for the next record.
			lastBox = c instanceof BoxItem && ((BoxItem) c).label != null ? (BoxItem) c : null;
			children.add(c);
		}
	}
}
