package com.selrara.fiinote.editor.core.write;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.g.Paints;
import com.selrara.fiinote.g.UiScale;

public class HwAddButton extends View {

	public HwAddButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		
		setDrawingCacheEnabled(false);
		
	} 
	
	static RectF buttonRect = new RectF();
	@Override
	public void onDraw(Canvas canvas) {

		
		final int height = getHeight();
		
		int cy = height/2;
		Drawable bitmap = getContext().getResources().getDrawable(R.drawable.add_w);
		
		final float layoutLineW = 40*UiScale.density;
		// Half-width is 20dp - 3dp = 17dp, leaving a 3dp margin inside the 40dp column; at density
		// 2 that is 34px.
		float lineW = layoutLineW / 2 - UiScale.density*3;
		float cx = layoutLineW / 2;
		
		boolean history = UiScale.getPrefs(null).showHistory;
		// Without the history panel the button sits a little further left
		if (!history){
			cx = cx-UiScale.density*6;
		}
		
		// Button is 34dp square around (cx, cy); at density 2 with history it spans x 6px to 74px.
		buttonRect.set(cx-lineW, cy-UiScale.density*17, cx+lineW, cy+UiScale.density*17);
		Paints.fillPaint.setColor(0xa03f3f3f);
		
		Paints.strokePaint.setColor(0xff505050);
		
		canvas.drawRoundRect(buttonRect, UiScale.density*3, UiScale.density*3, Paints.fillPaint);
		canvas.drawRoundRect(buttonRect, UiScale.density*3, UiScale.density*3, Paints.strokePaint);
			
		// Icon is a 16dp square on the same centre.
		bitmap.setBounds((int)(cx-UiScale.density*8), (int)(cy-UiScale.density*8), (int)(cx+UiScale.density*8), (int)(cy+UiScale.density*8));
		bitmap.draw(canvas);
		
		super.onDraw(canvas);
	} 

}
