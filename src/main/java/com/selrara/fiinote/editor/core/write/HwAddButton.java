/*
 * Draws a fixed-size add button: a translucent grey rounded rectangle with an outline and an add
 * icon, centred vertically and placed inside a 40dp-wide strip. The horizontal position depends on
 * the showHistory setting, which is read on each draw, and drawing overwrites the colours of the
 * shared ThemeColors fill and stroke paints.
 */
package com.selrara.fiinote.editor.core.write;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.AppSettings;

public class HwAddButton extends View {

	public HwAddButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Makes Android call onDraw even though the view has no background of its own.
		setWillNotDraw(false);
		
		setDrawingCacheEnabled(false);
		
	} 
	
	/**
	 * Static, so every instance shares it; it is reset on each draw, so no rectangle is allocated
	 * per frame.
	 */
	static RectF buttonRect = new RectF();
	@Override
	public void onDraw(Canvas canvas) {

		
		final int height = getHeight();
		
		int cy = height/2;
		Drawable bitmap = getContext().getResources().getDrawable(R.drawable.add_w);
		
		final float layoutLineW = 40*AppSettings.density;
		// Half-width is half the strip minus a 3dp margin, e.g. density 2 gives 80/2 - 6 = 34px, a
		// 68px-wide button centred at cx 40 (or 28 without history).
		float lineW = layoutLineW / 2 - AppSettings.density*3;
		float cx = layoutLineW / 2;
		
		boolean history = AppSettings.load(null).showHistory;
		// Without the history panel the button sits a little further left
		if (!history){
			cx = cx-AppSettings.density*6;
		}
		
		buttonRect.set(cx-lineW, cy-AppSettings.density*17, cx+lineW, cy+AppSettings.density*17);
		// These colours are set on the shared ThemeColors paints and stay on them after this draw.
		ThemeColors.fillPaint.setColor(0xa03f3f3f);
		
		ThemeColors.strokePaint.setColor(0xff505050);
		
		canvas.drawRoundRect(buttonRect, AppSettings.density*3, AppSettings.density*3, ThemeColors.fillPaint);
		canvas.drawRoundRect(buttonRect, AppSettings.density*3, AppSettings.density*3, ThemeColors.strokePaint);
			
		// The icon is a 16dp square centred on the same point as the rectangle.
		bitmap.setBounds((int)(cx-AppSettings.density*8), (int)(cy-AppSettings.density*8), (int)(cx+AppSettings.density*8), (int)(cy+AppSettings.density*8));
		bitmap.draw(canvas);
		
		super.onDraw(canvas);
	} 

}
