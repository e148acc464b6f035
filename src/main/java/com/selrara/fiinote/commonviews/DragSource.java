package com.selrara.fiinote.commonviews;

import android.graphics.Point;
import android.view.View;

/**
 * Makes the floating view of a dragged item, is told where the drag moved it, and takes it back.
 */
public interface DragSource {
	public View createDragView(int position);

	public void moveDragView(Point location);

	public void releaseDragView(View view);
}
