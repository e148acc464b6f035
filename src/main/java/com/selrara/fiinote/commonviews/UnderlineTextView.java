/*
 * TextView that draws one line under its text, optionally extended past the left compound
 * drawable. The color 0xffffff means the current text color, and 0 turns the underline off. The
 * shared static paint is reconfigured on each draw.
 */
package com.selrara.fiinote.commonviews;

import static com.selrara.fiinote.storage.AppSettings.density;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

public class UnderlineTextView extends TextView {

	public UnderlineTextView(Context context) {
		this(context,null);
	}

	public UnderlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		underlinePaint.setStyle(Paint.Style.STROKE);
	}

	
	/**
	 * Static and shared by all instances, so color and width are set again in every onDraw before
	 * drawing.
	 */
	private static Paint underlinePaint=new Paint();
	private float strokeWidth;
	public final void setStrokeWidth(float width) {
		strokeWidth=width;
	}
	// 0xffffff means: use the text color
	private int underlineColor=0xffffff;
	public final void setUnderlineColor(int value) {
		underlineColor=value;
		invalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence s=getText();
		if(underlineColor==0)
			return;
		if(s==null || s.length()==0)
			return;
		if(underlineColor==0xffffff)
			underlinePaint.setColor(getPaint().getColor());
		else
			underlinePaint.setColor(underlineColor);
		// Widths below 1 fall back to density, that is, 1 dp.
		if(strokeWidth<1)
			underlinePaint.setStrokeWidth(density);
		else
			underlinePaint.setStrokeWidth(strokeWidth);
		// Measures the whole text unwrapped, not just the first line's visible width.
		final float n=StaticLayout.getDesiredWidth(s, getPaint());
		// getLineBounds returns the first line's baseline, so the underline sits 2 dp below it.
		int y=(int) (getLineBounds(0,null)+2*density);
		final float offx=getPaddingLeft()+getLayout().getLineLeft(0);
		float endX=offx+n;
		Drawable[] ds=getCompoundDrawables();
		// With a left drawable, the line extends by its width plus the right compound padding.
		if(ds!=null && ds.length>0 && ds[0]!=null && ds[0].getBounds()!=null)
			endX+=ds[0].getBounds().width()+ getCompoundPaddingRight();
		canvas.drawLine(offx, y, endX, y, underlinePaint);
			
	}

}
