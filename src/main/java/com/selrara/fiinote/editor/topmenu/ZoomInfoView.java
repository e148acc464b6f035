/*
 * Shows a small slanted status line: the zoom percentage when it is clearly away from 100%,
 * otherwise a palm-rejection notice in certain editor modes. The text size is applied only in
 * setTextColor, which also refreshes the metrics used to place the text.
 */
package com.selrara.fiinote.editor.topmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

public class ZoomInfoView extends View {
	
	private FiiNote editor;
	private TextPaint textPaint=new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
	private Paint.FontMetrics fontMetrics;
	
	public ZoomInfoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.editor=(FiiNote)context;
		
		this.setDrawingCacheEnabled(false);
		
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setColor(0xFF000000);
		// A negative skew slants the text like italic.
		textPaint.setTextSkewX(-0.25f);
		textPaint.getFontMetrics(fontMetrics);
		fontMetrics=new Paint.FontMetrics();
		textPaint.getFontMetrics(fontMetrics);
		
	}
	
	public final void setTextColor(int color)
	{
		// The size is set here rather than in the constructor, so any text drawn before the first
		// call uses the paint's default size.
		this.textPaint.setTextSize((float)11.4* AppSettings.density);
		this.textPaint.getFontMetrics(fontMetrics);
		this.textPaint.setColor(color);
		invalidate();
	}
	
	public final void setTypeface(Typeface tf)
	{
		this.textPaint.setTypeface(tf);
		this.textPaint.getFontMetrics(fontMetrics);
		invalidate();
	}
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(this.editor.currentMode==3||this.editor.currentMode==0||this.editor.currentMode==5||this.editor.currentMode==4) {
			// Rounds zoom to a whole percent and hides values from 92 to 101. For example, 0.95
			// shows nothing, while 1.25 shows 125% and returns before any palm notice.
			int z=(int)(100*this.editor.editor.zoom+0.5);
			if(z>0&&z<92||z>101)
			{
				// A baseline at -ascent puts the top of the text at the view's top edge, 13dp from
				// the left.
				canvas.drawText(z+"%", 13* AppSettings.density, -fontMetrics.ascent, textPaint);
				return;
			}
		}
		// The outer test needs a stylus not yet seen or palm rejection off, so the palmRejected
		// prompt only appears while no stylus has been seen.
		if((!AppSettings.stylusSeen||!AppSettings.load(null).palmRejected)&&(this.editor.currentMode==3||this.editor.currentMode==2||this.editor.currentMode==5&&this.editor.previousMode==2)) {
			if(AppSettings.load(null).palmRejected) {
				canvas.drawText(this.editor.getString(R.string.prompt_palm_rejected), 13* AppSettings.density, -fontMetrics.ascent, textPaint);
			}
			else if(AppSettings.palmRejectTime>0&&AppSettings.load(null).autoPalm>0&&(System.currentTimeMillis()-AppSettings.palmRejectTime)<AppSettings.load(null).autoPalm*60*1000L) {
				canvas.drawText(this.editor.getString(R.string.palm_rejected)+"("+this.editor.getString(R.string.minutes_).replace("%d", AppSettings.load(null).autoPalm+"")+")", 13* AppSettings.density, -fontMetrics.ascent, textPaint);
			}
		}
	}


}
