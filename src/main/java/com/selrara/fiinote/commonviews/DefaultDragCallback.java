package com.selrara.fiinote.commonviews;

/**
 * Speed grows with the depth into the band, up to the grid's scroll ratio.
 */
final class DefaultDragCallback implements DragCallback {
	final DragSortGridView grid;

	DefaultDragCallback(DragSortGridView grid) {
		this.grid = grid;
	}

	@Override
	public final float getSpeed(float w, long t) {
		return grid.scrollRatio * w;
	}
}
