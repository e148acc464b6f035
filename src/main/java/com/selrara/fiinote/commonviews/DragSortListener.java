package com.selrara.fiinote.commonviews;

/**
 * Decides which items of a DragSortGridView may be dragged and hears where one was dropped;
 * reordered tells whether any cell moved on the way.
 */
public interface DragSortListener {
	public boolean canDrag(int position);

	public void onDrop(DragSortGridView grid, int from, int to, boolean reordered);
}
