/*
 * Paints a colour marker: a shadow drawable with a tinted shape drawn over it. Both are sized once
 * in the constructor, and the view repaints whenever setHighlightColor stores a new colour.
 */
package com.selrara.fiinote.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

public class HighlightView extends View {
	private Drawable shadowDrawable;
	private Drawable shapeDrawable;
	private int highlightColor;
	

	public HighlightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.shadowDrawable = context.getResources().getDrawable(R.drawable.hl_shadow);
		this.shapeDrawable = context.getResources().getDrawable(R.drawable.hl_shape);
		// Both drawables form a 70 dp square anchored at the view's top-left, whatever the view's
		// own size; at density 2 that is 140 by 140 px.
		this.shadowDrawable.setBounds(0,0,(int)(70*AppSettings.density),(int)(70*AppSettings.density));
		this.shapeDrawable.setBounds(0,0,(int)(70*AppSettings.density),(int)(70*AppSettings.density));
	}
	
	public final void setHighlightColor(int color) {
		this.highlightColor = color;
		invalidate();
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	// A colour of 0 means no marker and nothing is drawn. Otherwise MULTIPLY scales the
    	// shape's pixels by the colour, and the result is drawn over the untinted shadow.
    	if (highlightColor != 0) {
    		this.shadowDrawable.draw(canvas);
    		this.shapeDrawable.setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);
    		this.shapeDrawable.draw(canvas);
    	}
    }

	@Override
	public boolean onHoverEvent(MotionEvent event) {
		return false;
	}
}
