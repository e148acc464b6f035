/*
 * Draws a book tile for the category list: a rounded, shadowed swatch in the book colour blended
 * over white, an optional grey frame when highlighted, a centred add icon when the title is empty,
 * the title drawn by TextView, a tag label at the top left and an item count at the bottom right.
 * setColor derives the fill and text colours, and setContent and setHighlighted supply the rest of
 * the state that onDraw reads. Until setColor runs, fillColor is 0, so the swatch is drawn
 * transparent. All sizes scale with AppSettings.density. The one-argument constructor shrinks text
 * and tile to two thirds and sets its own layout margins, background and gravity.
 */
package com.selrara.fiinote.category;

import com.selrara.fiinote.storage.ThemeColors;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

public class BookView extends TextView {
	/**
	 * width and height are the tile size in pixels, and onDraw uses them as its drawing bounds
	 * instead of the measured view size.
	 */
	public int width,height,color;
	/**
	 * fillColor is the opaque colour computed by setColor. count is drawn only when it is above 0
	 * and the title is not empty.
	 */
	private int fillColor,count;
	public boolean highlighted;
	private boolean showTag=false;
	private float margin,innerMargin,shadowOffset,textMargin;
	/**
	 * Static, so the frame paint is shared by every tile, and each constructor resets its stroke
	 * width to one density unit.
	 */
	private static Paint borderPaint = new Paint();
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG),textPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable icon;
	static {
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xFFBEBEBE);
	}
	public BookView(Context context) {
		super(context);
		this.icon = context.getResources().getDrawable(R.drawable.book_add);
		borderPaint.setStrokeWidth(AppSettings.density);
		// 14dp scaled by two thirds; at density 3 this gives 28px.
		this.getPaint().setTextSize(14*AppSettings.density*2/3);
		this.setBackgroundResource(R.drawable.menu_background);
		this.setGravity(Gravity.CENTER);
		// At density 3, width is 182 and height is 196, and these same values become the layout
		// size.
		this.width = (int)(91*AppSettings.density*2/3);
		this.height = (int)(98*AppSettings.density*2/3);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(this.width,this.height);
		lp.rightMargin = (int)(AppSettings.density*5);
		lp.leftMargin = (int)(AppSettings.density*5);
		this.setLayoutParams(lp);
		this.margin = 6*AppSettings.density;
		this.innerMargin = 4*AppSettings.density;
		this.shadowOffset = 2*AppSettings.density;
		this.textMargin = 7*AppSettings.density;
		this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Shadow with a 3dp blur, offset 2dp right and down, in black; it is drawn under the
		// swatch because fillPaint paints the rounded rect.
		this.fillPaint.setShadowLayer(AppSettings.density*3, AppSettings.density*2, 2*AppSettings.density, 0xFF000000);
		this.textPaint.setTextSize(10*AppSettings.density*2/3);
		this.textPaint.setTextAlign(Paint.Align.RIGHT);
	}

	/**
	 * The inflation constructor keeps the full 91x98dp size and 14dp text, and leaves layout,
	 * background and gravity to the XML.
	 */
	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.icon = context.getResources().getDrawable(R.drawable.book_add);
		borderPaint.setStrokeWidth(AppSettings.density);
		this.getPaint().setTextSize(14*AppSettings.density);
		this.width = (int)(91*AppSettings.density);
		this.height = (int)(98*AppSettings.density);
		this.margin = 6*AppSettings.density;
		this.innerMargin = 4*AppSettings.density;
		this.shadowOffset = 2*AppSettings.density;
		this.textMargin = 7*AppSettings.density;
		this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.fillPaint.setShadowLayer(AppSettings.density*3, AppSettings.density*2, 2*AppSettings.density, 0xFF000000);
		this.textPaint.setTextSize(10*AppSettings.density);
	}
	
	public final void setColor(int color){
		this.color = color;
		int fg = this.color;
		int bg = 0xFFFFFFFF;
		// blend the book color over a white background
		float alpha = ((fg >> 24 ) & 0xFF)/255.0F;
	    int f = (fg >> 16) & 0xFF;
	    int g = (fg >> 8) & 0xFF;
	    int h = (fg)& 0xFF;
	    int r = (int)((1.0f - alpha) * (bg & 0xFF ) + alpha * f);
	    int s = (int)((1.0f - alpha) * (bg >> 8 & 0xFF ) + alpha * g);
	    int t = (int)((1.0f - alpha) * (bg >> 16 & 0xFF ) + alpha * h);
	    this.fillColor = ViewUtils.rgb(r,s,t);
	    // The text colour follows the lightness of the raw colour, not of the blended fill.
	    if(!ViewUtils.isLightColor(this.color)){
	        this.setTextColor(ThemeColors.accentColor);
	        // Alpha 192 draws the tag and count at about three quarters opacity.
	        this.textPaint.setColor(ViewUtils.withAlpha(192, ThemeColors.accentColor));
	    }
	    else{
	    	this.setTextColor(0xFF000000);
	        this.textPaint.setColor(ViewUtils.withAlpha(192, 0xFF000000));
	    }
	    this.invalidate();
	}
	
	/**
	 * Of these steps only setText schedules a redraw, and count, tag and highlight are picked up
	 * on that redraw.
	 */
	public final void setContent(String text,int count,boolean tag,boolean hlight){
		this.highlighted = hlight;
		this.count = count;
		this.showTag = tag;
		this.setText(text);
	}
	
	public final void setHighlighted(boolean hlight){
        this.highlighted = hlight;
        this.invalidate();
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		this.fillPaint.setColor(this.fillColor);
		// At density 3, the swatch spans 18,18 to 164,178 with a 6px corner radius.
		canvas.drawRoundRect(new RectF(margin, margin, width-margin, height-margin), AppSettings.density*2, AppSettings.density*2, this.fillPaint);
		
		if(this.highlighted){
			// The frame is inset by one density unit and is drawn before the text, so the title
			// stays on top.
			canvas.drawRect(AppSettings.density, AppSettings.density, width - AppSettings.density, height - AppSettings.density, borderPaint);
		}
		
		if(this.getText().length() == 0){
			// Centres the icon by its intrinsic size. The right shift halves the free width.
			int left = (width - this.icon.getIntrinsicWidth())>>1;
			int top = (height>>1) - (this.icon.getIntrinsicHeight()>>1);
			this.icon.setBounds(left, top, this.icon.getIntrinsicWidth()+left, this.icon.getIntrinsicHeight() + top);
			this.icon.draw(canvas);
		}
		
		// TextView draws the title here, over the swatch and the icon.
		super.onDraw(canvas);
		
		if(showTag){
			// Alignment is set again on each draw because textPaint is shared between the
			// left-aligned tag and the right-aligned count.
			this.textPaint.setTextAlign(Paint.Align.LEFT);
			// ascent is negative, so subtracting it puts the top of the tag text 2*margin below
			// the tile's top edge.
			canvas.drawText(this.getContext().getString(R.string.tag_), margin + margin, margin + margin - textPaint.ascent(), textPaint);
		}
		
		if(this.getText().length() != 0 && this.count > 0){
			this.textPaint.setTextAlign(Paint.Align.RIGHT);
			// Raising the baseline by the descent keeps the lowest glyph 2*margin above the bottom
			// edge.
			canvas.drawText(this.count+"", width-margin-margin, height-margin-margin-textPaint.descent(), textPaint);
		}
		
	}

}
