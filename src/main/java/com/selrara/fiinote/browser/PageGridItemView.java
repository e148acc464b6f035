/*
 * Renders one cell of the page grid entirely in onDraw, for one of two kinds of entry. An entry
 * without a note is drawn as a group header with a title bar and right-hugging text. An entry with
 * a note is drawn as a card with its title, an optional reminder time, a thumbnail, a lock icon,
 * the page index and the modified time. bind must run before drawing: it stores the entry, builds
 * the StaticLayout for the text and refreshes the cached font metrics. onDraw then reads that
 * state and resets the shared TextPaint before every piece of text, because each piece needs
 * different settings.
 */
package com.selrara.fiinote.browser;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.commonviews.GridItemBinder;
import com.selrara.fiinote.commonviews.PageEntry;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DateFormats;
import com.selrara.fiinote.common.NoteTitles;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.editor.cache.CachedBitmap;
import com.selrara.fiinote.editor.cache.ThumbnailCache;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.text.IconCache;

import java.io.File;

public class PageGridItemView extends View implements GridItemBinder {
    private PageEntry item;
    private StaticLayout textLayout;
    /**
     * Static, so all instances share one Paint and one RectF; onDraw sets both fully before each
     * use.
     */
    private static Paint bgPaint = new Paint();
    private static RectF rect = new RectF();
    /**
     * A single TextPaint is reused for every piece of text and for the StaticLayout, which draws
     * with this same object, so its size, boldness and alignment must be restored before
     * textLayout.draw.
     */
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Typeface typeface;
    final Activity activity;
    private BitmapDrawable gridGroupWhite, gridGroupBlack, gridNormalWhite, gridNormalBlack;
    /**
     * Metrics for the 19 dp bold title and the 15 dp body text; they are used to place baselines
     * and clip bands, and are recomputed whenever the typeface changes.
     */
    private Paint.FontMetrics titleMetrics, textMetrics;
    
    public PageGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity or this cast fails; the activity's type later decides
        // click handling, compact mode and thumbnail requests.
        this.activity = (Activity)context;
        
		final Resources res = context.getResources();
    	gridGroupWhite = (BitmapDrawable) res.getDrawable(R.drawable.browser_grid_g_w);
		gridGroupBlack = (BitmapDrawable) res.getDrawable(R.drawable.browser_grid_g_b);
		gridNormalWhite = (BitmapDrawable) res.getDrawable(R.drawable.browser_grid_n_w);
		gridNormalBlack = (BitmapDrawable) res.getDrawable(R.drawable.browser_grid_n_b);
		
        textPaint.setTextSize(AppSettings.density*19);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        titleMetrics = textPaint.getFontMetrics();

        textPaint.setTextSize(AppSettings.density*15);
        textPaint.setFakeBoldText(false);
        textMetrics = textPaint.getFontMetrics();
    }
  
    @Override
    public final void bind(View container, PageEntry item, int position, int activatedItemIndex, boolean allowLongClickEdit, Typeface typeface) {
      	// The typeface is applied before any layout is built so that the layout measures with it.
      	this.item = item;
        textPaint.setTypeface(typeface);
        final HighlightView lightView = (HighlightView) container.findViewById(R.id.pg_highl);
        if (item.note == null) {
        	if (lightView != null) lightView.setVisibility(View.INVISIBLE);
        	
        	textPaint.setTextSize(AppSettings.density*16);
        	textPaint.setFakeBoldText(false);
        	textPaint.setTextAlign(Paint.Align.LEFT);
        	// Group text is first laid out with ALIGN_OPPOSITE, 132 dp wide, which puts
        	// left-to-right text against the right edge.
        	textLayout = new StaticLayout(item.text, textPaint, (int)(132*AppSettings.density), Layout.Alignment.ALIGN_OPPOSITE, 1,0, false);
        	// If the first paragraph is right-to-left, the layout is rebuilt with ALIGN_NORMAL,
        	// which for that direction is also the right edge, so group text hugs the right side
        	// in either direction.
        	if (textLayout.getParagraphDirection(0) == Layout.DIR_RIGHT_TO_LEFT) {
        		textLayout =new StaticLayout(item.text, textPaint, (int)(132*AppSettings.density), Layout.Alignment.ALIGN_NORMAL, 1,0, false);
        	}
        } else {
           	if (lightView != null) {
	        	// Note colours are 1-based with 0 meaning none; colour 1 reads highlightColors[0].
	        	if (item.note.color != 0) {
	        		lightView.setHighlightColor(AppSettings.highlightColors[item.note.color-1]);
	        		lightView.setVisibility(View.VISIBLE);
	               	// The marker is clickable only inside BrowserActivity with a valid activated
	               	// index (not -1); in every other case it gets no listener and a transparent
	               	// background.
	               	lightView.setOnClickListener((activity instanceof BrowserActivity && activatedItemIndex != -1) ?new GridItemClickListener(this,activatedItemIndex, item, position):null);
	               	lightView.setClickable(activity instanceof BrowserActivity && activatedItemIndex != -1);
	        		if (!(activity instanceof BrowserActivity) || activatedItemIndex == -1)  lightView.setBackgroundColor(Color.TRANSPARENT);
	        	} else {
	        		lightView.setVisibility(View.INVISIBLE);
	        	}
	        }
			String text = item.note.getTitle(true);
			
			FiiSpannableStringBuilder builder = new FiiSpannableStringBuilder(text);
 

	        if (item.reminder != null) {
	        	// The reminder time is prefixed to the title with a trailing space, in 24-hour
	        	// form unless the current date format uses 12 hours.
	        	String formatTime = ViewUtils.formatTime(!DateFormats.current().use12Hour, item.reminder.nextDate().getTime()) + " ";
	        	builder.insert(0, formatTime);
	        	// The spans stop at length-1, so the separating space stays uncoloured; for the
	        	// six characters of "09:30 " they cover only indices 0 to 4.
	        	builder.setSpan(new BackgroundColorSpan(0xFF33B5E2), 0, formatTime.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	builder.setSpan(new ForegroundColorSpan(Color.WHITE), 0, formatTime.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	builder.setSpan(new RelativeSizeSpan(0.80f), 0, formatTime.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
	        
	        textPaint.setFakeBoldText(true);
        	textPaint.setTextSize(AppSettings.density*15);
        	textPaint.setTextAlign(Paint.Align.LEFT);
        	// Note text is laid out bold at 15 dp, 146 dp wide, matching the width the thumbnail
        	// is scaled to.
        	textLayout = new StaticLayout(builder, textPaint, (int)(146*AppSettings.density), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        }
        
        // Font metrics depend on the typeface, so they are recomputed only when a different
        // typeface arrives; the size, boldness and alignment steps mirror the constructor.
        if (this.typeface != typeface) {
	        this.typeface = typeface;
	        textPaint.setTypeface(typeface);
	        
	        textPaint.setTextSize(AppSettings.density*19);
	        textPaint.setFakeBoldText(true);
	        textPaint.setTextAlign(Paint.Align.RIGHT);
	        titleMetrics = textPaint.getFontMetrics();

	        textPaint.setTextSize(AppSettings.density*15);
	        textPaint.setFakeBoldText(false);
	        textMetrics = textPaint.getFontMetrics();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	// Nothing is drawn until bind has supplied an entry.
    	if (item == null) return;
    	if (item.note == null) {
			// The background image and the colours are picked by whether the theme background is
			// black.
			final Drawable bg = ThemeColors.backgroundColor != Color.BLACK ? gridGroupBlack : gridGroupWhite;
		    bg.setBounds(0,0,getWidth(), getHeight());
		    bg.draw(canvas);
		    
			if (ThemeColors.backgroundColor != Color.BLACK) {
				bgPaint.setColor(0xFF333333);
				this.textPaint.setColor(0xFF006680);
    		} else {
    			bgPaint.setColor(0xFFE1E1E1);
    			this.textPaint.setColor(0xFF0085A6);
    		}
			// The title bar runs from 12 dp on each side, between 52 and 84 dp from the top.
			rect.set(12*AppSettings.density, 52*AppSettings.density, getWidth()-12*AppSettings.density, 84*AppSettings.density);
			canvas.drawRect(rect, bgPaint);
			
	        textPaint.setTextSize(AppSettings.density*19);
	        textPaint.setFakeBoldText(true);
	        textPaint.setTextAlign(Paint.Align.RIGHT);
	        // Right-aligned title, vertically centred in the bar: subtracting (ascent+descent)/2
	        // from the centre line centres the glyph box, since ascent is negative.
	        canvas.drawText(item.title,
	        		getWidth()-14*AppSettings.density,
	        		rect.centerY()+(-titleMetrics.descent-titleMetrics.ascent)/2,
	        		textPaint);
	        
			if (ThemeColors.backgroundColor != Color.BLACK) {
				this.textPaint.setColor(0xFF555555);
    		} else {
    			this.textPaint.setColor(0xFFAAAAAA);
    		}

	        textPaint.setTextSize(AppSettings.density*16);
	        textPaint.setFakeBoldText(false);
	        textPaint.setTextAlign(Paint.Align.LEFT);
	        // Moves the canvas so that the text block is centred on y = 120 dp, 14 dp in from the
	        // left.
	        canvas.translate(14*AppSettings.density, 120*AppSettings.density-textLayout.getHeight()/2);
	        textLayout.draw(canvas);
		} else {
			final Drawable bg = ThemeColors.backgroundColor != Color.BLACK ? gridNormalBlack : gridNormalWhite;
		    bg.setBounds(0,0,getWidth(), getHeight());
		    bg.draw(canvas);
		    String timeNote= ViewUtils.toPlainText(NoteTitles.format(getContext(), NoteTitles.convert(item.note.modified)));
		    
		    
		    textPaint.setColor(0xFF808080);
	        textPaint.setFakeBoldText(false);
	        textPaint.setTextSize(AppSettings.density*15);
	        
	        float textPageWidth = 0;
		    if (!(activity instanceof BrowserActivity) || !((BrowserActivity)activity).compactMode) {
		    	textPaint.setTextAlign(Paint.Align.RIGHT);
		    	// In compact mode inside BrowserActivity the page index is skipped and
		    	// textPageWidth stays 0, which lets the lock icon sit further right.
		    	canvas.drawText(""+item.note.index, getWidth()-AppSettings.density*7, getHeight()-AppSettings.density*9-textMetrics.descent, textPaint);
		    	textPageWidth = textPaint.measureText(""+item.note.index);
		    }
	        
		    if (item.note.locked) {
		    	final Bitmap textLight = IconCache.getInstance(activity).getBitmap(15);
		    	// The lock icon is scaled to 16 dp tall. Its right edge sits 3 dp left of the
		    	// index text, but never further right than 25 dp from the view's edge. At density
		    	// 1, a width of 160 and an index 10 px wide, min(140, 135) gives 135 px.
		    	float textLightScale = 16*AppSettings.density/textLight.getHeight();
		    	float top = getHeight()-AppSettings.density*11-textLight.getHeight()*textLightScale;
		    	float left = Math.min(
	        			getWidth()-AppSettings.density*7-textPageWidth-3*AppSettings.density,
	        			getWidth()-AppSettings.density*25
	        			)-textLight.getWidth()*textLightScale;
		    	Matrix textLightMatrix = new Matrix();
	        	textLightMatrix.setScale(textLightScale, textLightScale);
	        	textLightMatrix.postTranslate(left, top);
		    	canvas.drawBitmap(textLight, textLightMatrix, ThemeColors.bitmapPaint);
		    }

		    canvas.save();
		    // The modified-time line is clipped to the footer band and stops 37 dp short of the
		    // right edge, so a long date cannot run under the index or the lock.
		    canvas.clipRect(0,getHeight()-AppSettings.density*9-textMetrics.descent+textMetrics.ascent, getWidth()-AppSettings.density*37, getHeight());
		    textPaint.setTextAlign(Paint.Align.LEFT);
		    canvas.drawText(timeNote, AppSettings.density*7, getHeight()-AppSettings.density*9-textMetrics.descent, textPaint);
		    canvas.restore();

		    // This clip is left in place so that the thumbnail and the title cannot draw into the
		    // footer band.
		    canvas.clipRect(0, 0, getWidth(), getHeight()-AppSettings.density*9-textMetrics.descent+textMetrics.ascent);
		    
		    float margins = 3*AppSettings.density;
		    
		    // ypos is the top of the footer minus a 3 dp margin, and ypos2 is the bottom of the
		    // title text plus the same margin; the thumbnail may only use the space between them.
		    float ypos = getHeight()-AppSettings.density*9-textMetrics.descent+textMetrics.ascent-margins;

		    float ypos2 = AppSettings.density*7+textLayout.getHeight()+margins;


		    // A thumbnail is attempted only for unlocked notes that leave more than 60 dp of free
		    // height.
		    if (!item.note.locked && ypos-ypos2>60*AppSettings.density) {
		    	File imageFile = new File(item.note.getThumbPath());
		    	if (imageFile.exists()) {
			    	synchronized (ThumbnailCache.instance) {
			    		// The cache key includes the note id and its modified value, so a note
			    		// with a new modified value gets a new entry rather than a stale image.
			    		CachedBitmap thumbnail = ThumbnailCache.instance.load(imageFile.getAbsolutePath(), 0, 0, "thumb"+item.note.id+"+"+item.note.modified, 1);
				    	if (thumbnail != null) {
				        	canvas.save();
				        	// The scale makes the thumbnail exactly 146 dp wide, and the clip cuts
				        	// off whatever height does not fit between ypos2 and ypos.
				        	float scale = 146*AppSettings.density/thumbnail.bitmap.getWidth();
				
				        	canvas.clipRect(AppSettings.density*7, ypos2, 153*AppSettings.density, ypos);
				        	canvas.translate(AppSettings.density*7, ypos2);
				        	canvas.scale(scale, scale);
				        	canvas.drawBitmap(thumbnail.bitmap, 0, 0,ThemeColors.bitmapPaint);
				        	canvas.restore();
				        }
					}
		        } else {
		        	// When the thumbnail file does not exist, a non-blank note inside
		        	// BrowserActivity asks the activity to generate thumbnails.
		        	if (activity instanceof BrowserActivity) {
		        		if (!item.note.isBlank()) {
		        			((BrowserActivity)activity).requestThumbnails();
		        		}
		        	}
		        }
		    }

	        // The title layout was built bold, so bold is restored before it is drawn; size and
	        // left alignment are already correct from the footer steps.
	        textPaint.setFakeBoldText(true);
			canvas.translate(AppSettings.density*7, 11*AppSettings.density);
			textLayout.draw(canvas);
		}
    }

}
