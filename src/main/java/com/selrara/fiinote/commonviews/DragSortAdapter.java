package com.selrara.fiinote.commonviews;

/**
 * An adapter of a DragSortGridView: it is told which position the dragged item takes now (-1
 * when no drag runs), so it can leave that cell empty.
 */
public interface DragSortAdapter {
	public void setDraggingPosition(int position);
}
