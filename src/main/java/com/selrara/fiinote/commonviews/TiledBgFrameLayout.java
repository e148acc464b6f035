/*
 * Draws a backdrop behind pages that are being swiped, depending on the host activity. In
 * FiiNoteBase it draws only in split mode. In CalendarActivity and BrowserActivity it draws only
 * while the page frame is missing, hidden, scrolling or more than 1 px off its current page. For
 * the browser it paints a mock page with toolbar, icons, labels, title and a darkening overlay.
 * For the calendar it draws the page frame a second time, shifted, with AppSettings.dragPreview
 * set to the front or back cached page.
 */
package com.selrara.fiinote.commonviews;

import static com.selrara.fiinote.storage.AppSettings.density;
import static com.selrara.fiinote.widgets.ViewUtils.withAlpha;
import static com.selrara.fiinote.widgets.ViewUtils.findActivity;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.widget.FrameLayout;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.editor.core.BackgroundDrawer;
import com.selrara.fiinote.editor.core.EditorToolbar2;
import com.selrara.fiinote.editor.core.SideMenuHandle;
import com.selrara.fiinote.editor.topmenu.ScrollButtons;
import com.selrara.fiinote.editor.topmenu.TitleTextView;

public class TiledBgFrameLayout extends FrameLayout {

	public TiledBgFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// FrameLayout skips onDraw unless this is turned off.
		setWillNotDraw(false);
		setDrawingCacheEnabled(false);
		// The host activity is found once here and decides every drawing branch below.
		host=findActivity(context);
	}
	private Rect clipRect=new Rect();
	private final Context host;
	@Override public boolean isOpaque() {
		return true;
	}
	@Override
	public void onDraw(Canvas canvas) {
		// getClipBounds returns false when the clip is empty, so nothing is drawn.
		if(canvas.getClipBounds(clipRect)) {
			boolean active=true;
			if(host instanceof FiiNoteBase) {
				active=!(((FiiNoteBase)host).isSplitMode());
				if(active)
					return;
			}else if(host instanceof CalendarActivity) {
				CalendarActivity calendar=((CalendarActivity)host);
				// Stays active, and so keeps drawing, unless the frame is visible, within 1 px of
				// its current page and not scrolling.
				active=(calendar.pageScrollFrame==null||calendar.cache==null)||
						!(calendar.pageScrollFrame.getVisibility()==View.VISIBLE && Math.abs(calendar.pageScrollFrame.getScrollX()-calendar.pageScrollFrame.getCurrentPageX())<=1 && calendar.pageScrollFrame.scroller.isFinished());
				if(!active)
					return;
			}else if(host instanceof BrowserActivity) {
				BrowserActivity browser=((BrowserActivity)host);
				active=(browser.pageScrollFrame==null||browser.bgRoot==null)||
						!(browser.pageScrollFrame.getVisibility()==View.VISIBLE && Math.abs(browser.pageScrollFrame.getScrollX()-browser.pageScrollFrame.getCurrentPageX())<=1 && browser.pageScrollFrame.scroller.isFinished());
				if(!active)
					return;
			}
			// A full dark fill drawn before any preview.
			canvas.drawColor(0xff333333);
			if(host instanceof BrowserActivity && ((BrowserActivity)host).pageScrollFrame!=null && ((BrowserActivity)host).bgRoot!=null && AppSettings.load(null)!=null) {
				int dc=((BrowserActivity)host).pageScrollFrame.getDirection();
				// Goes on only when the direction is 0 or less, and a direction of -1 only once
				// the scroller has finished.
				if(dc<=0 && (dc!=-1 || ((BrowserActivity)host).pageScrollFrame.scroller.isFinished())){
					final int x=((BrowserActivity)host).pageScrollFrame.getScrollX()-((BrowserActivity)host).pageScrollFrame.getCurrentPageX();
					// x is how far the frame has scrolled past the current page; the mock page is
					// drawn only beyond 1 px.
					if(x>1) {
						((BrowserActivity)host).bgRoot.onDraw(canvas);
						String path=((BrowserActivity)host).currentKey;
						// The page entry is resolved once and cached: first the current page, then
						// the current book by name, then a new entry under "##notes/", with
						// "##all" used for folder names.
						if(((BrowserActivity)host).pageEntry==null) {
							((BrowserActivity)host).pageEntry=NoteStorage.findPage(AppSettings.load(null).currentPage, NoteStorage.storeFor(path));
							if(((BrowserActivity)host).pageEntry==null) {
								String dir1=AppSettings.load(null).getCurrentBookName();
								
								((BrowserActivity)host).pageEntry = NoteStorage.notesStore().find(dir1);
								if(((BrowserActivity)host).pageEntry==null) {
									String p2=NoteStorage.isFolderName(dir1)?"##all":dir1;
									((BrowserActivity)host).pageEntry = new NoteEntry("##notes/"+p2, NoteEntry.newId(), null);
							}
							}
							((BrowserActivity)host).pageEntry=((BrowserActivity)host).pageEntry;
						}
						// If the entry does not belong to the key's folder, the entry's own folder
						// becomes the path.
						if(!NoteStorage.matchesFolder(((BrowserActivity)host).pageEntry, path)) {
							path=((BrowserActivity)host).pageEntry.folder;
						}
						boolean bg1;
						// bg1 is false for trash paths, which then get no side handle and no
						// capture buttons.
						if(bg1=!NoteStorage.isTrashPath(path)) {
							SideMenuHandle.drawHandle(canvas, getWidth(), getHeight(), ThemeColors.textColor!=0xff000000);
						}
						if(bg1) {
							EditorToolbar2.drawCaptureButtons(host, canvas, 0, 0, getWidth(), getHeight(),ThemeColors.textColor);
						}
						BackgroundDrawer.drawBackground(host, canvas, 0, 0, getWidth(), getHeight(), ThemeColors.textColor, bg1);
						// The toolbar is 47 dp high, and the menu icon is centred 22.5 dp in from
						// the right edge.
						final float tbH=47f * density;
						final boolean bg=ThemeColors.textColor==0xff000000;
						Drawable icon=host.getResources().getDrawable(bg?R.drawable.menu_w:R.drawable.menu_b);
						int cx=(int) (getWidth()-45f*density/2f);
						int cy=(int) (tbH/2f);
						icon.setBounds(cx-icon.getIntrinsicWidth()/2, cy-icon.getIntrinsicHeight()/2, cx+icon.getIntrinsicWidth()/2, cy+icon.getIntrinsicHeight()/2);
						icon.draw(canvas);
						// Text labels appear in landscape or when the screen is wider than 588 dp
						// in pixels.
						boolean useBtnText=((BrowserActivity)host).landscape || (AppSettings.screenWidth>density*294f*2f);
					    // The shared ScrollButtons paint is created on first use if nothing has
					    // created it yet.
					    if(ScrollButtons.textPaint==null) {
					    	ScrollButtons.textPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
					    	ScrollButtons.textPaint.setTextAlign(Paint.Align.CENTER);
							ScrollButtons.fitTextSize(host);
					    }
					    // Centres the baseline vertically, because ascent is negative: (47dp -
					    // descent - ascent)/2.
					    float tbPaddingV=(tbH - ScrollButtons.fontMetrics.descent - ScrollButtons.fontMetrics.ascent)/2f;
					    if(useBtnText) {
					    	ScrollButtons.textPaint.setColor(ThemeColors.textColor);
							// Three 83 dp buttons start 294 dp from the right edge, and each label
							// is centred in its button.
							final float offX=getWidth()-294f*density;
							final float btnW=83f*density;
							canvas.drawText(host.getString(R.string.keyboard), offX+btnW/2f, tbPaddingV, ScrollButtons.textPaint);
							canvas.drawText(host.getString(R.string.handwrite), offX+btnW+btnW/2f, tbPaddingV, ScrollButtons.textPaint);
							canvas.drawText(host.getString(R.string.paint), offX+btnW*2f+btnW/2f, tbPaddingV, ScrollButtons.textPaint);
					    }
						
						// The title width leaves 60 dp, plus 249 dp (three buttons) when labels
						// are shown.
						TitleTextView.drawItem(canvas, host, ((BrowserActivity)host).pageEntry, ThemeColors.textColor, path, tbH, getWidth()-(60+(useBtnText?249:0))*density, ThemeColors.textColor!=0xff000000?0x60ffffff:0x60000000);
						if(x<getWidth()){
							// Darkening fades as the page reveals; for example, width 1000 and x
							// 200 give 800/4/1000*255+0.5 = 51.5, so alpha 51.
							ThemeColors.overlayPaint.setColor(withAlpha((int) ((float)(getWidth()-x)/4f/(float)getWidth()*255f+0.5f), 0xff000000));
							canvas.drawRect(0, 0, getWidth(), getHeight(),ThemeColors.overlayPaint);
						}
					}
				}
			}else if(host instanceof CalendarActivity && ((CalendarActivity)host).pageScrollFrame!=null && ((CalendarActivity)host).cache!=null) {
				int dc=((CalendarActivity)host).pageScrollFrame.getDirection();
				if(dc<=0 && (dc!=-1 || ((CalendarActivity)host).pageScrollFrame.scroller.isFinished())){
					final int x=((CalendarActivity)host).pageScrollFrame.getScrollX()-((CalendarActivity)host).pageScrollFrame.getCurrentPageX();
					// Beyond 10 dp to the left, the front cached page is drawn. dragPreview is
					// cleared in finally so later draws do not see it.
					if(x<-10f*density) {
						AppSettings.dragPreview=((CalendarActivity)host).cache.front;
						try {
							// Example at density 2, width 1000, x -100: -1000+100-20-20 = -940;
							// values above -10 are clamped to -10.
							float offsetY=(-getWidth()-x)-10*density-5f*density*2f;
							if(offsetY>-5f*density)
								offsetY=-5f*density;
							canvas.save();
							canvas.translate(offsetY, 0);
							((CalendarActivity)host).pageScrollFrame.draw(canvas);
							canvas.restore();
						}finally {
							AppSettings.dragPreview=null;
						}
					}else if(x>10f*density) {
						AppSettings.dragPreview=((CalendarActivity)host).cache.back;
						try {
							// Example at density 2, width 1000, x 300: 700+20 = 720; values below
							// -10 are clamped to -10.
							float offsetY=(getWidth()-x)+10f*density;
							if(offsetY<-5f*density)
								offsetY=-5f*density;
							canvas.save();
							canvas.translate(offsetY,0);
							((CalendarActivity)host).pageScrollFrame.draw(canvas);
							canvas.restore();
						}finally {
							AppSettings.dragPreview=null;
						}
					}
				}
			}
		}
	}

	/**
	 * On API 24 and above, mouse pointers over this view show the arrow icon.
	 */
	@TargetApi(24)
	@Override
	public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
		return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_ARROW);
	}

}
