package com.selrara.fiinote.commonviews;

import android.view.animation.Animation;

/**
 * Drops a finished cell shift from the grid's pending list; once none is left, the adapter is
 * told where the dragged item now stands.
 */
final class ReorderAnimationListener implements Animation.AnimationListener {
	final DragSortGridView grid;
	final DragSortAdapter adapter;

	ReorderAnimationListener(DragSortGridView grid, DragSortAdapter adapter) {
		this.grid = grid;
		this.adapter = adapter;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		grid.pendingAnimations.remove(animation);
		if (grid.pendingAnimations.isEmpty() && grid.dropPosition >= 0)
			adapter.setDraggingPosition(grid.dropPosition);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
