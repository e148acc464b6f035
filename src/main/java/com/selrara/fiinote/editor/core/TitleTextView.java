/*
 * Draws a one-line header: the current book's title followed by "/", then the current note's
 * modified date and, when the note has text, that text. The title and its measured width are
 * cached in labelWidth. They are rebuilt only when labelWidth is 0, so reset() must be called to
 * pick up a new title. Colors, date order, density and the current book and note all come from
 * shared static state in AppSettings, ThemeColors and DateFormats, read on each draw.
 */
package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.g.NoteTitles;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.DateFormats;
import com.selrara.fiinote.widgets.DateUtil;

import java.util.Calendar;

public class TitleTextView extends View {
	/**
	 * One paint serves every segment, and drawDate switches its color between segments, so each
	 * drawText uses whatever color was set last.
	 */
	private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private String displayText;
	private Paint.FontMetrics fontMetrics;
	/**
	 * This is both the cache flag (0 means recompute the title) and the x position where the date
	 * starts.
	 */
	private float labelWidth;
	public TitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Font metrics are read once here at this size; setTypeface later does not refresh them,
		// so the baseline stays based on the default face.
		paint.setTextSize(13*AppSettings.density);
		fontMetrics=new Paint.FontMetrics ();
		paint.getFontMetrics (fontMetrics);
		// A negative skew slants the glyphs to give a faux italic.
		paint.setTextSkewX(-0.25f);
	}
	/**
	 * Clearing the width forces the next onDraw to rebuild and re-measure the title.
	 */
	public final void reset(){
		labelWidth=0;
		invalidate();
	}
	public final void setTypeface(Typeface typeFace){
		paint.setTypeface(typeFace);
		invalidate();
	}
	//dateFormat 1: dd-mm-yy
	//dateFormat 2: yy-mm-dd
	//otherwise:    mm-dd-yy
	private void drawDate(Canvas canvas,long d,String text,int imgCount,float offsetY){
		Calendar c=Calendar.getInstance();
		c.setTimeInMillis(d);
		int y=c.get(Calendar.YEAR);
		int m=c.get(Calendar.MONTH);
		int day=c.get(Calendar.DAY_OF_MONTH);
		
		// Calendar.MONTH is zero-based, so m<9 pads months 1 to 9. For example, March gives m=2,
		// so m2 is "03", and day 5 gives d2 "05".
		String d2=(day<10?"0":"")+day,m2=(m<9?"0":"")+(m+1);
		boolean isToday=DateUtil.isToday(y, m, day);
		// With no note text, the full date with year and any attachment count is drawn; otherwise
		// only day and month come before the text.
		if(text==null){
			String y2=""+y;
			
			float offsetX=labelWidth;
			// Order 1 draws day-month-year, and the day goes first in the today or date color.
			if(DateFormats.current()!=null&&DateFormats.current().dateOrder==1){
				paint.setColor(isToday?AppSettings.load(null).todayColor:AppSettings.load(null).dateColor);
				canvas.drawText(d2,offsetX, offsetY, paint);
				offsetX+=paint.measureText(d2);
				
				paint.setColor(ThemeColors.textColor);
				canvas.drawText("-"+m2,offsetX, offsetY, paint);
				offsetX+=paint.measureText("-"+m2);
				
				paint.setColor(ThemeColors.textColor);
				canvas.drawText("-"+y2,offsetX, offsetY, paint);
				offsetX+=paint.measureText("-"+y2);
				
				if(imgCount>0){
					canvas.drawText("("+imgCount+")",offsetX, offsetY, paint);
				}
			}else{
				// Order 2 puts the year first, drawn in the color left over from onDraw or from
				// earlier segments.
				if(DateFormats.current()!=null&&DateFormats.current().dateOrder==2){
					canvas.drawText(y2+"-",offsetX, offsetY, paint);
					offsetX+=paint.measureText(y2+"-");
				}
				
				canvas.drawText(m2+"-",offsetX, offsetY, paint);
				offsetX+=paint.measureText(m2+"-");
				
				paint.setColor(isToday?AppSettings.load(null).todayColor:AppSettings.load(null).dateColor);
				canvas.drawText(d2,offsetX, offsetY, paint);
				offsetX+=paint.measureText(d2);
					
				// The year trails the date unless order 2 has already drawn it at the front.
				if(DateFormats.current()==null||DateFormats.current().dateOrder!=2){
					paint.setColor(ThemeColors.textColor);
					canvas.drawText("-"+y2,offsetX, offsetY, paint);
					offsetX+=paint.measureText("-"+y2);
				}
				
				if(imgCount>0){
					canvas.drawText("("+imgCount+")",offsetX, offsetY, paint);
				}
			}
			
		}else{
			
			float offsetX=labelWidth;
			if(DateFormats.current()!=null&&DateFormats.current().dateOrder==1){
				paint.setColor(isToday?AppSettings.load(null).todayColor:AppSettings.load(null).dateColor);
				canvas.drawText(d2,offsetX, offsetY, paint);
				offsetX+=paint.measureText(d2);
				paint.setColor(ThemeColors.textColor);
				canvas.drawText("-"+m2,offsetX, offsetY, paint);
				// Measuring with a trailing space leaves a gap before the note text.
				offsetX+=paint.measureText("-"+m2+" ");
			}else{
				canvas.drawText(m2+"-",offsetX, offsetY, paint);
				offsetX+=paint.measureText(m2+"-");
				paint.setColor(isToday?AppSettings.load(null).todayColor:AppSettings.load(null).dateColor);
				canvas.drawText(d2,offsetX, offsetY, paint);
				offsetX+=paint.measureText(d2+" ");
				paint.setColor(ThemeColors.textColor);
			}
			canvas.drawText(text,offsetX, offsetY, paint);
		}
		
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// The title is only rebuilt when the cached width was cleared.
		if (labelWidth == 0) {
			// With no current book nothing is drawn, not even the pressed highlight.
			if (AppSettings.currentBook == null) {
				displayText = null;
				return;
			}else{
				String dirs=NoteTitles.getDirs(AppSettings.currentBook);
				// An item count is appended only when dirs does not start with "$$" and
				// hasItemCount is true.
				if (dirs.startsWith("$$")||!NoteTitles.hasItemCount(dirs)) {
					displayText=NoteTitles.getTitle(getContext(),AppSettings.currentBook);
				}else{
					displayText = NoteTitles.getTitle(getContext(),AppSettings.currentBook )+ "("
							+ NoteTitles.getFolder(AppSettings.currentBook).countItems(AppSettings.currentBook)
							+ ")";
				}
				labelWidth = paint.measureText(displayText + "/");
				// Titles wider than a third of the view fall back to the short title. If that
				// still exceeds half the width, it is truncated without a count: "Meetingnotes"
				// (12 chars) becomes "Meetin...s".
				if (labelWidth > getWidth() / 3) {
					if (dirs.startsWith("$$")||!NoteTitles.hasItemCount(dirs)) {
						displayText=NoteTitles.getShortTitle(getContext(),dirs);
					}else{
						displayText = NoteTitles.getShortTitle(getContext(),dirs) + "("
								+ NoteTitles.getFolder(AppSettings.currentBook).countItems(AppSettings.currentBook)
								+ ")";
					}
					labelWidth = paint.measureText(displayText + "/");
					if(labelWidth>getWidth()/2){
						displayText=NoteTitles.getShortTitle(getContext(),dirs);
						// still too wide: keep the first 6 and the last character
						if(displayText.length()>8)
							displayText=displayText.substring(0, 6)+"..."+displayText.substring(displayText.length()-1);
						labelWidth=paint.measureText(displayText+"/");
					}
				}
			}
		}
		if(isPressed()){
			ThemeColors.highlightPaint.setColor(ThemeColors.pressedColor);
			// The pressed band spans 12 to 35 density-scaled pixels, inset by one each side.
			canvas.drawRect(AppSettings.density, 12*AppSettings.density, getWidth()-AppSettings.density, 35*AppSettings.density, ThemeColors.highlightPaint);
		}
		// The ascent is negative, so subtracting ascent and descent centres the text baseline
		// between the paddings.
		float y = ((getPaddingTop() + getHeight() - getPaddingBottom()
				- fontMetrics.descent - fontMetrics.ascent) / 2);
		paint.setColor(ThemeColors.textColor);
		canvas.drawText(displayText + "/", 0, y, paint);
		// The date starts at x = labelWidth, just after the "/".
		if(AppSettings.currentNote!=null){
			drawDate(canvas,AppSettings.currentNote.modified,AppSettings.currentNote.text, AppSettings.currentNote.attachCount,y);
		}else{
			if(AppSettings.currentNote!=null){
				drawDate(canvas,AppSettings.currentNote.modified,AppSettings.currentNote.text, AppSettings.currentNote.attachCount,y);
			}
			
		}
		
		
		
	}
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// A redraw is needed so the pressed band appears or disappears.
		invalidate();
	}
	

}
