/*
 * Supplies drag shadows for rows of an AbsListView by copying a visible row's drawing cache into a
 * bitmap shown in one reused ImageView. createDragView and releaseDragView work as a pair, since
 * the bitmap made by one is recycled by the other.
 */
package com.selrara.fiinote.commonviews;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.selrara.fiinote.widgets.ViewUtils;

public class ListItemDragSource implements DragSource {

    /**
     * Drag cache bitmap
     */
    private Bitmap dragBitmap;
    /** 
     * Drag shadow view
     */
    private ImageView dragView;
    /**
     * Dragged background
     */
    private int backgroundColor = Color.BLACK;
    private AbsListView listView;

    /**
     * Drag source constructor
     * @param listView Target ListView
     */
    public ListItemDragSource(AbsListView listView) {
        this.listView = listView;
    }

    /**
     * Create shadow of view to be moved 
     */
    @Override
    public final View createDragView(int index) {
        ImageView dragView = null;
        
        // index is an adapter position. Subtracting the first visible position gives the child
        // index, e.g. position 12 with 10 visible first gives child 2. A row that is off screen
        // gives null.
        View itemView = listView.getChildAt(index - listView.getFirstVisiblePosition());
        if (itemView != null) {
            // Clearing the pressed state keeps the touch highlight out of the snapshot.
            itemView.setPressed(false);
            itemView.setDrawingCacheEnabled(true);
            // The cache is copied before caching is switched off, since the view may drop its
            // cache at that point.
            dragBitmap = Bitmap.createBitmap(itemView.getDrawingCache());
            itemView.setDrawingCacheEnabled(false);
            
            if (this.dragView == null)
                this.dragView = new ImageView(listView.getContext());
            this.dragView.setBackgroundColor(backgroundColor);
            this.dragView.setPadding(0, 0, 0, 0);
            this.dragView.setImageBitmap(dragBitmap);
            ViewUtils.prepare(this.dragView);
            this.dragView.setLayoutParams(new ViewGroup.LayoutParams(itemView.getWidth(), itemView.getHeight()));
            
            dragView = this.dragView;
        }
        
        return dragView;
    }

	@Override
	public void moveDragView(Point point) {
	}
    
    @Override
    public final void releaseDragView(final View view) {
    	((ImageView)view).setImageDrawable(null);
    	// Needs an earlier createDragView that found its row; otherwise dragBitmap is null here.
    	dragBitmap.recycle();
    	dragBitmap = null;
    }
    
    /**
     * Affects only shadows made after this call, because the colour is applied in createDragView.
     */
    public final void resetBackground() {
    	backgroundColor = Color.TRANSPARENT;
    }
}
