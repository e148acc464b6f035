package com.selrara.fiinote.commonviews;

import android.graphics.Typeface;
import android.view.View;

/**
 * A grid cell that shows a page: it is given its container, the page, its position, the
 * activated position, whether a long press may edit it, and the title typeface.
 */
public interface GridItemBinder {
	public void bind(View container, PageEntry item, int position, int activatedItemIndex, boolean allowLongClickEdit, Typeface typeface);
}
