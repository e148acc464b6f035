/*
 * A list view that can draw an indicator on its right edge and that marks the image of the
 * preselected row after layout. scrollProgress sets the style: 0 draws the plain list, 1 paints a
 * grey block as tall as the first row behind the list, and larger values draw a line over the
 * list.
 */
package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public final class ScrollIndicatorListView extends ListView {
	private int scrollProgress = 0;
	private int selectedIndex;
	
	public ScrollIndicatorListView(Context context, int current) {
		super(context);
		selectedIndex = current;
	}
	
	public void showIndicator() {
		scrollProgress = 1;
		invalidate();
	}
	
	public void hideIconBar() {
		scrollProgress = 0;
		invalidate();
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (getWidth() == 0)
			return;
		if (scrollProgress > 0) {
			View child = getChildAt(0);
			int h = child.getHeight();
			if (h <= 0)
				super.draw(canvas);
			else if (scrollProgress > 1) {
				super.draw(canvas);
				ThemeColors.linePaint.setColor(0xfff5f5f5);
				// The line sits 45 density units in from the right padding and runs down
				// scrollProgress row heights, stopping 5 units above the bottom padding. For
				// example, 3 rows of 40 with no top padding end at 120.
				canvas.drawLine(getWidth()-45f*AppSettings.density-getPaddingRight(), 2f*AppSettings.density+getPaddingTop(), getWidth()-45f*AppSettings.density-getPaddingRight(), 
						Math.min(getPaddingTop()+scrollProgress*h, getHeight()-5*AppSettings.density-getPaddingBottom()), ThemeColors.linePaint);
			} else {
				ThemeColors.fillPaint.setColor(0xffe3e3e3);
				// The block is drawn before super.draw so the rows paint over it.
				canvas.drawRect(getWidth()-45f*AppSettings.density-getPaddingRight(), 2f*AppSettings.density+getPaddingTop(), getWidth()-getPaddingRight(), h+getPaddingTop()-2f*AppSettings.density, ThemeColors.fillPaint);
				super.draw(canvas);
			}
		} else {
			super.draw(canvas);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Mark the image of the selected item once the children are laid out
		if (changed && selectedIndex >= 0) {
			// getChildAt takes a child index, so this matches the adapter row only while the list
			// is scrolled to the top.
			View v = getChildAt(selectedIndex);
			if (v != null) {
				ImageView imageView = (ImageView)v.findViewById(R.id.list_item_imgview);
				if (imageView != null)
					imageView.setSelected(true);
			}
		}
	}
}
