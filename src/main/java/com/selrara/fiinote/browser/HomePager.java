/*
 * A ViewPager that keeps two pages alive on each side and paints its own grey background, since it
 * reports itself opaque. Inside HomeActivity it also overlays page-indicator dots centred on the
 * visible page.
 */
package com.selrara.fiinote.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public class HomePager extends ViewPager {
	public HomePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOffscreenPageLimit(2);
	}

	/**
	 * These colours are kept between frames. They change only when the scroll is within ext of the
	 * first or second page, so mid-swipe frames reuse the last choice.
	 */
	int[] dotColors = new int[3];
	
	@Override
	public void draw(Canvas canvas) {
		if(getWidth()==0)
			return;
		
		canvas.drawColor(0xFFD8D8D8);
		
		super.draw(canvas);
		
		if(!(getContext() instanceof HomeActivity))
			return;
		
		float[] sizes = new float[3];
		int ext = (int)(5*AppSettings.density);
		final int sw = getScrollX();
		
		// Past 1.3 page widths no dots are drawn. For example, with density 2 and width 1000, ext
		// is 10, so scroll 995 lights the middle dot and scroll 5 lights the first.
		if(sw>getWidth()*1.3f){
		
		}else{
			if(sw>getWidth()-ext) {
				if(sw<ext+getWidth()) {
					dotColors[0] = 0xFF808080;
					dotColors[1] = 0xFF00968C;
					dotColors[2] = 0xFF808080;
					sizes[1] = 0;
				}
			} else if(sw<ext) {
				dotColors[0] = 0xFF00968C;
				dotColors[1] = 0xFF808080;
				dotColors[2] = 0xFF808080;
				sizes[0] = 0;
			}
			final float sd = 1.8f*AppSettings.density;
			final float y = getHeight()-32*AppSettings.density+sd+4*AppSettings.density;
			final float dt = 20*AppSettings.density;
			Paint p = ThemeColors.dotPaint;
			
			if(getContext() instanceof HomeActivity) {
				float x = sw + (getWidth()/2-dt);

				for (int i = 0; i < 3; i++) {
					p.setColor(dotColors[i]);
					canvas.drawCircle(x + i * dt, y, sizes[i] + sd, p);
				}
			}else{
				float x = sw + (getWidth()/2-dt/2);

				for (int i = 0; i < 2; i++) {
					p.setColor(dotColors[i]);
					canvas.drawCircle(x + i * dt, y, sizes[i] + sd, p);
				}
			}
		}
	}

	@Override
	public boolean isOpaque(){
		return true;
	}
}
