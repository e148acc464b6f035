package com.selrara.fiinote.commonviews;

/**
 * Drags over the rows of a DragSortListView. onSelectionStart says whether the row may start a
 * drag; onSelectionChanged gives the start and end rows, direct when the drag began at once from
 * the row's handle (or was cancelled) rather than by a long press.
 */
public interface DragSelectListener {
	public boolean onSelectionStart(int index);

	public void onSelectionChanged(int from, int to, boolean direct);
}
