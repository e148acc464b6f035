/*
 * Draws the editor's title bar: a short sync-colour mark, the current folder or category title,
 * and the note's label icon. It also splits taps into a title zone and a label zone. The static
 * drawItem repeats the same layout onto a supplied canvas for any entry and folder path. onDraw
 * lays out a folder title once and caches its total width in contentWidth, which canPress and
 * getLines use to place the touch zones, so touches are refused until the first draw and reset
 * forces a new layout. The static fontMetrics is shared by every instance and by drawItem, and it
 * is refilled from the shared title paint.
 */
package com.selrara.fiinote.editor.topmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.IconDrawer;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.core.calc.SafeDecimal;
import com.selrara.fiinote.editor.core.calc.CalcText;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public class TitleTextView extends View implements TouchFilter {
	
	/**
	 * Each getFontMetrics call on the title paint overwrites this shared object, so it reflects
	 * the paint's latest typeface and size.
	 */
	private static Paint.FontMetrics fontMetrics=new Paint.FontMetrics();

	
	private FiiNote editor;
	/**
	 * Zone chosen by the last canPress: -1 for none, 0 for the title text, 1 for the label area to
	 * its right.
	 */
	private int touchZone=-1; 
	/**
	 * Kept between draws; a folder title is only rebuilt while contentWidth is 0.
	 */
	private String title;
	private String arrowLabel;
	/**
	 * Pixel width of the whole title block (folder label, arrow and name, or category title). A
	 * value of 0 means it is not laid out yet, and canPress then refuses every touch.
	 */
	private float contentWidth;
	private float arrowLabelWidth;

	public TitleTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		editor=(FiiNote)context;
		this.setDrawingCacheEnabled(false);
	}
	
	/**
	 * Renders a title row for the given entry and folder path with the same rules as onDraw, but
	 * leaves instance state untouched. color is the text colour and iconcolor is passed on to the
	 * icon.
	 */
	public static void drawItem(Canvas canvas, Context context, NoteEntry entry,int color,String dir, float height, float width,int iconcolor)
	{
		float fontHeight=ThemeColors.titlePaint.getFontMetrics(fontMetrics);
		// mh is the gap on each side of the arrow and mh2 is the arrow's square size; both scale
		// with the font height.
		float mh=fontHeight*0.13f;
		float mh2=fontHeight*0.5f;
		
		canvas.save();
		float contentWidth=0;
		float ss=AppSettings.density*14;
		canvas.clipRect(0,0,width-(ss)+ss, height);
		
		// Draws a 4dp vertical mark at x = density in the sync colour of the store that holds dir.
		int synccolor = NoteStorage.storeFor(dir).getSyncColor(NoteStorage.pathTail(dir));
		ThemeColors.linePaint.setColor(synccolor);
		canvas.drawLine(AppSettings.density,(height-6*AppSettings.density)/2+AppSettings.density,AppSettings.density,(height-6*AppSettings.density)/2+6*AppSettings.density-AppSettings.density, ThemeColors.linePaint);
		
		String title;
		String arrowLabel=null;
		String path=NoteStorage.pathTail(dir);
		float arrowLabelWidth=0;
		// A positive category shows the category name instead of the folder. The running
		// calculation result is appended when it is not zero.
		if(entry!=null&&entry.category>0) {
			if(entry.category==1)
				title=context.getString(R.string.category_uncategorized);
			else
				title=FiiNote.getCategoryName(context, entry.category);
			if(context instanceof FiiNote&&((FiiNote)context).calcState.compareTo(SafeDecimal.ZERO)!=0)
				title+="("+ CalcText.getResultFormat(true).format(((FiiNote)context).calcState.doubleValue())+")";
			contentWidth=ThemeColors.titlePaint.measureText(title);
		}
		else {
			String name=NoteStorage.displayName(context,path);
			title=name;
			arrowLabel=NoteStorage.folderLabel(context, NoteStorage.plainFolder(dir));
			if(!path.startsWith("$$")) {
				if(NoteStorage.isCountable(path))
				{
					title+="("+NoteStorage.storeFor(dir).getNoteCount(dir)+")";
				}
			}
			contentWidth=ThemeColors.titlePaint.measureText(title);
			arrowLabelWidth=ThemeColors.titlePaint.measureText(arrowLabel);
			// Full width is label + gap + arrow + gap + title, which matches the x advances in the
			// drawing code below.
			contentWidth+=arrowLabelWidth+mh*2+mh2;
			
			// If the block takes more than half the space left after both margins and the 11dp
			// icon gap, the folder label is dropped first, and only then is the name shortened.
			// For example, width 800px at density 2 gives a limit of (800-28-28-22)/2 = 361px.
			if(contentWidth>(width-ss-ss-AppSettings.density*11)/2) {
				arrowLabel=null;
				contentWidth=ThemeColors.titlePaint.measureText(title);
				if(contentWidth>(width-ss-ss-AppSettings.density*11)/2) {
					// keep the first six characters and the last one of the bare name
					title=name;
					// For example, the 13-character name Meeting notes becomes Meetin...s. The
					// note count is lost here, and names of 8 characters or fewer stay whole even
					// when too wide.
					if(title.length()>8)
						title=title.substring(0,6)+"..."+title.substring(title.length()-1);
					contentWidth=ThemeColors.titlePaint.measureText(title);
				}
			}
		}
		ThemeColors.titlePaint.setColor(color);
		// Ascent is negative, so this centres the text vertically in the height, raised by half a
		// dp.
		float y=(height-fontMetrics.descent-fontMetrics.ascent)/2-AppSettings.density/2;
		float x=ss;
		
		if(arrowLabel!=null) {
			canvas.drawText(arrowLabel, x, y, ThemeColors.titlePaint);
			x+=arrowLabelWidth+mh;
			Drawable sub=context.getResources().getDrawable(R.drawable.navright16);
			// The arrow is an mh2-sized square centred on the text's vertical middle, y + (ascent
			// + descent)/2.
			sub.setBounds((int)x, (int)((fontMetrics.descent+fontMetrics.ascent-mh2)/2+y), (int)(x+mh2), (int)((fontMetrics.descent+fontMetrics.ascent+mh2)/2+y));
			sub.draw(canvas);
			x+=mh+mh2;
		}
		canvas.drawText(title, x, y, ThemeColors.titlePaint);
		
		y=(height-fontMetrics.descent-fontMetrics.ascent)/2;
		
		// The icon starts 25dp (the 14dp margin plus the 11dp gap) after the title block.
		if(entry!=null)
			IconDrawer.drawIcon(context, canvas, entry.showLabel?entry.label:null,y,contentWidth+AppSettings.density*14+AppSettings.density*11,iconcolor,entry.modified==0,entry.status);

		canvas.restore();
	}
	public static void release()
	{
		// Refills the shared metrics from the title paint's current typeface and size.
		ThemeColors.titlePaint.getFontMetrics(fontMetrics);
	}
	
	/**
	 * Returns the pixel width of the label zone right of the title, or 0 when there is no current
	 * note. With a shown label, the width is the label's text width, at least 60dp and capped by
	 * the remaining space; otherwise it is the remaining space, less 20dp once that exceeds 80dp.
	 * For example, a 400px view with contentWidth 100 at density 2 leaves 400-100-28-22 = 250,
	 * which is over 160 and becomes 210.
	 */
	private float getLines()
	{
		float f=0;
		if(AppSettings.currentNote!=null) {
			if(AppSettings.currentNote.label!=null&&AppSettings.currentNote.showLabel)
				f=(float)(Math.min(getWidth()-contentWidth-AppSettings.density*14-AppSettings.density*11, Math.max(ThemeColors.titlePaint.measureText( AppSettings.currentNote.label), 60*AppSettings.density)));
			else {
				f=getWidth()-contentWidth-AppSettings.density*14-AppSettings.density*11;
				if(f>80*AppSettings.density)
					f-=20*AppSettings.density;
							
			} 
		}
		
		return f;
	}
	
	/**
	 * Returns the zone picked by the most recent canPress.
	 */
	public final int getState()
	{
		return touchZone;
	}
	
	/**
	 * Changes the shared title paint, so drawItem draws with this typeface too. contentWidth is
	 * not cleared, so a cached folder layout keeps its old width until reset.
	 */
	public final void setTypeface(Typeface tf)
	{
		ThemeColors.titlePaint.setTypeface(tf);
		ThemeColors.titlePaint.getFontMetrics(fontMetrics);
		
		invalidate();
	}


	
	/**
	 * Sets touchZone from the touch x and reports whether to take the press. Special folders only
	 * offer zone 0 over the title. Other folders also offer zone 1, from the title's end out to
	 * contentWidth + 25dp + getLines(). For example, with contentWidth 100 at density 2, x = 120
	 * is below 128 and gives zone 0.
	 */
	@Override
	public final boolean canPress(MotionEvent e) {
		
		// Cleared first so a refused touch leaves no stale zone for getState or onDraw.
		touchZone=-1;
		boolean result=false;

		if(contentWidth!=0&&AppSettings.currentBook!=null) {
			if(NoteStorage.isSpecialFolder(AppSettings.currentBook)) {
				if(e.getX()<(contentWidth+AppSettings.density*14))
				{
					touchZone=0;
					result=true;
				}
			}
			else {
				if(e.getX()<(contentWidth+AppSettings.density*14+AppSettings.density*11+getLines())) {
					if(e.getX()<(contentWidth+AppSettings.density*14))
					{
						touchZone=0;
						result=true;
					}
					else {
						touchZone=1;
						result=true;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Forces the next onDraw to measure the folder title again, so a changed folder name or note
	 * count appears. Until that draw, canPress refuses touches.
	 */
	public final void reset()
	{
		contentWidth=0;
		invalidate();
	}

	
	/**
	 * Draws the pressed-zone highlight, then the title, then the label icon, laying out the folder
	 * title only when contentWidth is 0.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Nothing is drawn when there is neither a layout nor a current folder.
		if(contentWidth==0&&AppSettings.currentBook==null) {
			title=null;
		}
		else {
			if(this.isPressed())
			{
				// The label-zone highlight runs from 12dp to 35dp vertically across the width from
				// getLines.
				if(touchZone==1)
				{
					ThemeColors.fillPaint.setColor(ThemeColors.pressedColor);
					canvas.drawRect(contentWidth+AppSettings.density*14+AppSettings.density*11, AppSettings.density*12, contentWidth+AppSettings.density*14+AppSettings.density*11+getLines(), AppSettings.density*35, ThemeColors.fillPaint);
				}
				else if(touchZone==0)
				{
					ThemeColors.fillPaint.setColor(0x9A33B5E5);
					canvas.drawRect(0, 0, contentWidth+AppSettings.density*14, getHeight(), ThemeColors.fillPaint);
				}
			}
			
			int lpad = this.getPaddingTop();
	        int rpad = this.getPaddingBottom();
			float baseline=lpad+getHeight()-rpad;
			int iconcolor=0;
			int textcolor;
			int color;
			// In mode -1 with an open note, the text colour follows the note's darkness; in every
			// other case the theme text colour is used. The icon colour is translucent white on
			// dark notes and translucent black otherwise.
			if((editor).currentMode==-1&&AppSettings.currentNote!=null) {
				NoteItem hi=AppSettings.currentNote;
				iconcolor=hi==null?0:hi.category;
				color=hi==null?0xFF808080:(hi.isDark()? 0x60FFFFFF:0x60000000);
				textcolor=hi==null?ThemeColors.textColor:(hi.isDark()?AppSettings.load(null).darkTitleColor:0xFF000000);
			}
			else {
				NoteItem hi=AppSettings.currentNote;
				iconcolor=hi==null?0:hi.category;
				color=hi==null?0xFF808080:(hi.isDark()? 0x60FFFFFF:0x60000000);
				textcolor=ThemeColors.textColor;
			}
			
			String string=AppSettings.currentBook;

			float fontHeight=ThemeColors.titlePaint.getFontMetrics(fontMetrics);
			float mh=fontHeight*0.13f;
			float mh2=fontHeight*0.5f;
			
			float ss=AppSettings.density*14;
			// This local holds only the title's measured width; the field this.contentWidth holds
			// the whole block.
			float contentWidth=0;
			// w excludes the left margin, so the limit below equals the one in drawItem.
			float w=getWidth()-ss;
			ThemeColors.linePaint.setColor(AppSettings.syncColor);
			// The same 4dp mark as in drawItem, using the global sync colour and shifted up by
			// half a dp.
			canvas.drawLine(AppSettings.density,(baseline-6*AppSettings.density)/2-AppSettings.density/2+AppSettings.density,AppSettings.density,(baseline-6*AppSettings.density)/2-AppSettings.density/2+6*AppSettings.density-AppSettings.density, ThemeColors.linePaint);

			
			int id=iconcolor;
			// A category title is rebuilt on every draw, but a folder title only while the field
			// is 0, so a changed note count needs reset before it shows.
			if(id>0)
			{
				arrowLabel=null;
				if(id==1)
					title=editor.getString(R.string.category_uncategorized);
				else
					title=FiiNote.getCategoryName(editor, id);
				if(editor instanceof FiiNote&&editor.calcState.compareTo(SafeDecimal.ZERO)!=0)
					title+="("+ CalcText.getResultFormat(true).format(editor.calcState.doubleValue())+")";
				this.contentWidth=ThemeColors.titlePaint.measureText(title);
			}
			else if(this.contentWidth==0){
				String path=NoteStorage.pathTail(string);
				String name=NoteStorage.displayName(editor,path);
				title=name;
				arrowLabel=NoteStorage.folderLabel(editor,NoteStorage.plainFolder(string));
				if(!path.startsWith("$$")) {
					if(NoteStorage.isCountable(path))
					{
						title+="("+NoteStorage.storeFor(string).getNoteCount(string)+")";
					}
				}
				contentWidth=ThemeColors.titlePaint.measureText(title);
				this.arrowLabelWidth=ThemeColors.titlePaint.measureText(arrowLabel);
				this.contentWidth=arrowLabelWidth+contentWidth+mh*2+mh2;
				
				if(this.contentWidth>(w-(ss)-AppSettings.density*11)/2) {
					arrowLabel=null;
					this.contentWidth=contentWidth;
					if(this.contentWidth>(w-(ss)-AppSettings.density*11)/2) {
						// keep the first six characters and the last one of the bare name
						title=name;
						if(title.length()>8)
							title=title.substring(0,6)+"..."+title.substring(title.length()-1);
						this.contentWidth=ThemeColors.titlePaint.measureText(title);
					}
				}
			}
			ThemeColors.titlePaint.setColor(textcolor);
			float y=(baseline-fontMetrics.descent-fontMetrics.ascent)/2-AppSettings.density/2;
			float x=ss;  
			if(arrowLabel!=null)
			{
				canvas.drawText(arrowLabel, x, y, ThemeColors.titlePaint);
				x+=(arrowLabelWidth+mh);
				Drawable sub=editor.getResources().getDrawable(R.drawable.navright16);
				sub.setBounds((int)x, (int)((fontMetrics.descent+fontMetrics.ascent-mh2)/2+y), (int)(x+mh2), (int)((fontMetrics.descent+fontMetrics.ascent+mh2)/2+y));
				sub.draw(canvas);
				x+=(mh+mh2);
					
			}
			canvas.drawText(title, x, y, ThemeColors.titlePaint);
			
			y=(baseline-fontMetrics.descent-fontMetrics.ascent)/2;
			

			// Without a current note, an empty icon placeholder is drawn at the same x.
			if(editor.currentMode==-1&&AppSettings.currentNote!=null)
				IconDrawer.drawIcon(editor, canvas, AppSettings.currentNote.showLabel?AppSettings.currentNote.label:null,y,this.contentWidth+AppSettings.density*14+AppSettings.density*11,color,AppSettings.currentNote.modified==0,AppSettings.currentNote.status);
			else if(AppSettings.currentNote!=null)
				IconDrawer.drawIcon(editor, canvas, AppSettings.currentNote.showLabel?AppSettings.currentNote.label:null,y,this.contentWidth+AppSettings.density*14+AppSettings.density*11,color,AppSettings.currentNote.modified==0,AppSettings.currentNote.status);
			else IconDrawer.drawEmptyIcon(canvas, y,this.contentWidth+AppSettings.density*14+AppSettings.density*11);
		}
	}
	
	/**
	 * Redraws so the zone highlight follows the press state.
	 */
	@Override
	public void setPressed(boolean p)
	{
		super.setPressed(p);
		invalidate();
	}


	
	/**
	 * Always reports the plain arrow pointer over this view.
	 */
	@Override
	public PointerIcon onResolvePointerIcon(MotionEvent e, int pc)
	{
		return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_ARROW);
	}
}
