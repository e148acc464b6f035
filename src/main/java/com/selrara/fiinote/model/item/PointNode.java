package com.selrara.fiinote.model.item;

import com.selrara.fiinote.widgets.BaseNode;
import com.selrara.fiinote.widgets.EntryList;

/** A page point in a list: a shape vertex or an anchor other points snap to. */
public final class PointNode extends BaseNode {
	private static final EntryList pool = new EntryList();
	public float x, y;

	/** A node for (x, y), reused from the pool when one is free. */
	public static PointNode obtain(final float x, final float y) {
		PointNode p = (PointNode) pool.head;
		if (p != null)
			pool.remove(p);
		else
			p = new PointNode();
		p.x = x;
		p.y = y;
		return p;
	}

	/** Empties the list, keeping its nodes for later obtain calls. */
	public static void recycleAll(final EntryList list) {
		PointNode p;
		while ((p = (PointNode) list.head) != null) {
			list.remove(p);
			pool.add(p);
		}
	}
}
