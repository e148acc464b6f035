/*
 * Draws a strip of tappable items along the bottom of the editor canvas and turns touches on it
 * into editor actions. draw2 builds the item list on its first visible pass, picking the set by
 * host type. On each frame it then lays out equal-width slots and stores each item's hit
 * rectangle, which handleTouch later tests in the same scrolled, zoomed canvas space, so a touch
 * can only hit what the last draw laid out. A press records selectedId and pressed, and for
 * long-press items posts message 2 to ToolbarHandler after 520 ms. The handler may set actionDone,
 * and the release runs the item's action only while actionDone is still false.
 */
package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.leftmenu.SearchPanel;
import com.selrara.fiinote.leftmenu.SmileMenu;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DateFormats;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.text.FontMetricsSpan;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.wxapi.FiiNoteIME;
import com.selrara.fiinote.wxapi.ImeHost;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public final class EditorToolbar
{
	/**
	 * Cast to Context for resources and strings, and tested against FiiNote, ImeHost and
	 * FiiNoteIME to choose the items and how they behave.
	 */
	final EditorHost host;
	final Editor editor;
	
	/**
	 * Built once by draw2 on its first visible pass and then kept. For a FiiNote host, slot 2
	 * holds the handwrite/calc item, which draw2 rewrites in place.
	 */
	private ArrayList<ToolbarItem> items = new ArrayList<>();
	
	private Paint circlePaint;
	private Paint strokePaint;
	private Paint hashPaint;
	private Paint tabPaint;
	/**
	 * Both metrics are read once in the constructor because the text sizes never change
	 * afterwards; draw2 uses them to centre "#" and "Tab" vertically on the slot.
	 */
	private Paint.FontMetrics hashMetrics;
    private Paint.FontMetrics tabMetrics;

    private final Paint backgroundPaint;
    private final Drawable handDrawable;
    /**
     * Half-transparent fill drawn over the whole slot of the item being pressed.
     */
    private final Paint selectionPaint = new Paint();

    /**
     * actionId of the pressed item. It is set to 0 when the finger slides off the item, so the
     * release then runs nothing.
     */
    int selectedId;
    /**
     * Set by ToolbarHandler when a long press has already acted, so the release that follows skips
     * the tap action.
     */
    boolean actionDone;
    private boolean pressed;

	/**
	 * Recomputed on every draw2 call; while it is false, handleTouch turns down new presses.
	 */
	public boolean visible;

    /**
     * Delivers the delayed long-press message 2; removeMessages(2) cancels it on release or when
     * the finger slides off.
     */
    private final Handler handler;

    public EditorToolbar(EditorHost host, Editor editor) {
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handler = new ToolbarHandler(this);
        this.host = host;
        this.editor = editor;
        backgroundPaint.setStyle(Paint.Style.FILL);
        handDrawable = ((Context) host).getResources().getDrawable(R.drawable.handpantouying);
        selectionPaint.setStyle(Paint.Style.FILL);
        selectionPaint.setColor(0x8033b5e5);

        hashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hashPaint.setTypeface(Typeface.MONOSPACE);
        hashPaint.setTextAlign(Paint.Align.CENTER);
        hashPaint.setFakeBoldText(true);
        hashPaint.setTextSize(17 * AppSettings.density);
        hashMetrics = new Paint.FontMetrics();
        hashPaint.getFontMetrics(hashMetrics);

        tabPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tabPaint.setTypeface(Typeface.MONOSPACE);
        tabPaint.setTextAlign(Paint.Align.CENTER);
        tabPaint.setFakeBoldText(true);
        tabPaint.setTextSize(11 * AppSettings.density);
        tabMetrics = new Paint.FontMetrics();
        tabPaint.getFontMetrics(tabMetrics);

        circlePaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(0);
    }
	
	/**
	 * Linear scan that returns the first item whose actionId equals id, or null when none does.
	 * Each actionId appears at most once in either item set, so the first match is the only match.
	 */
	ToolbarItem findItem(int id)
	{
		ToolbarItem found;
		Iterator<ToolbarItem> iterator = items.iterator();
		do
		{
			if(iterator.hasNext())
			{
				found = iterator.next();
				if(found.actionId != id)
					continue;
			} else
				found = null;
			break;
		} while(true);
        return found;
    }
    
    /**
     * Popup text shown on long press of the "#" item. The
     * last span shrinks just the appended timestamp.
     */
    static FiiSpannableStringBuilder buildTimestampText(EditorToolbar toolbar) {
    	Paint.FontMetricsInt fontmetricsint = toolbar.editor.popup.textView.getPaint().getFontMetricsInt();
    	FiiSpannableStringBuilder b = new FiiSpannableStringBuilder("# = \ufffc    #tag = ");
    	b.setSpan(new FontMetricsSpan(-1, fontmetricsint), 4, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        FiiSpannableStringBuilder b2 = new FiiSpannableStringBuilder("#tag");
		SpanUtils.applySpan(b2, 0, b2.length(), 1, "0_tag");
		b.append(b2);
		b.append("\n#now = ");
        String s = DateFormats.dateTimeFormat.format(new Date());
        b.append(s);
        b.setSpan(new RelativeSizeSpan(0.8f), b.length() - s.length(), b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	return b;
    }
	
	/**
	 * Returns true after drawing. Returns false without drawing when the current book is a trash
	 * path, the layout is not clipped, or the input panel, calc panel or IME overlay is showing.
	 * visible is false in every false case, and the bounds stored here are what handleTouch
	 * hit-tests.
	 */
	public final boolean draw2(Canvas canvas)
	{
		boolean result = false;
		visible = false;
		// Scroll converted to zoomed canvas pixels. Every rectangle below, and the touch points in
		// handleTouch, live in this space.
		float scrollx = editor.getScrollX() * editor.zoom;
		float scrolly = editor.getScrollY() * editor.zoom;
		if(AppSettings.currentBook == null || !NoteStorage.isTrashPath(AppSettings.currentBook))
		{
			// 不显示工具条的情况
			if(!editor.isLayoutClipped() || (editor.inputHandler != null && editor.inputHandler.isShowing()) || (editor.calcPanel != null && editor.calcPanel.isVisible()) || ((this.host instanceof ImeHost) && ((ImeHost)this.host).getInputController().isOverlayVisible()))
				return false;
			visible = true;
			if(items.size() > 0) {
				// Keeps slot 2 in step with the note. It becomes calc (14) once the note has
				// calcCount > 0, and goes back to handwrite (3) when the count drops to 0 or no
				// note is open. Only the id, label and icons change, so the slot's position stays
				// put.
				if(this.host instanceof FiiNote) {
					// 仅支持1个状态的切换
					ToolbarItem toolbaritem = items.get(2);
					if(toolbaritem.actionId == 14) {
						if(AppSettings.currentNote == null || AppSettings.currentNote.calcCount <= 0) {
							Resources resources = ((Context) host).getResources();
							toolbaritem.actionId = 3;
							toolbaritem.label = ((Context) host).getString(R.string.handwrite);
							toolbaritem.icons[0] = resources.getDrawable(R.drawable.menu_edit_b);
							toolbaritem.icons[1] = resources.getDrawable(R.drawable.menu_edit_w);
						}
						
					} else if(toolbaritem.actionId == 3) {
						if(AppSettings.currentNote != null && AppSettings.currentNote.calcCount > 0) {
							Resources resources = ((Context) this.host).getResources();
							toolbaritem.actionId = 14;
							toolbaritem.label = ((Context) host).getString(R.string.calc);
							toolbaritem.icons[0] = resources.getDrawable(R.drawable.calc_b);
							toolbaritem.icons[1] = resources.getDrawable(R.drawable.calc_w);
						}
					}
				}
			} else {
				// Shorter screen side, so the wide-screen test gives the same answer in either
				// orientation. Only when it is at least 360dp does the Space x4 item get added, so
				// the FiiNote list has 8 or 9 items.
				int leftPanelWidth = Math.min(AppSettings.screenHeight, AppSettings.screenWidth);
				Resources resources = ((Context) host).getResources();
				// 默认
                if(this.host instanceof FiiNote) {
					// 撤销
                    items.add(new ToolbarItem(1, resources.getDrawable(R.drawable.undo_b), resources.getDrawable(R.drawable.undo_w), ((Context) host).getString(R.string.undo), false));
					// 恢复
                    items.add(new ToolbarItem(2, resources.getDrawable(R.drawable.redo_b), resources.getDrawable(R.drawable.redo_w), ((Context) host).getString(R.string.redo), false));
					// 手写或计算器
                    if(AppSettings.currentNote != null && AppSettings.currentNote.calcCount > 0) {
                        items.add(new ToolbarItem(14, resources.getDrawable(R.drawable.calc_b), resources.getDrawable(R.drawable.calc_w), ((Context) host).getString(R.string.calc), false));
                    } else {
                        items.add(new ToolbarItem(3, resources.getDrawable(R.drawable.menu_edit_b), resources.getDrawable(R.drawable.menu_edit_w), ((Context) host).getString(R.string.handwrite), false));
                    }
					// 标签，从左侧弹出窗口中切换
                    AppSettings.load(null);
                    // 长按显示标签用法
                    items.add(new ToolbarItem(4, null, null, "#now...", true));
					// 插入四个空格，仅宽屏
                    if(leftPanelWidth >= 360 * AppSettings.density)
                    	items.add(new ToolbarItem(13, null, null, "Space x4", false));
                    // 待办
                    items.add(new ToolbarItem(5, resources.getDrawable(R.drawable.plugin_b), resources.getDrawable(R.drawable.plugin_w),  ((Context) host).getString(R.string.todo) + "...", true));
                    // 笔记颜色
                    items.add(new ToolbarItem(6, null, null, null, true));
                    // Items 6, 7 and 8 carry no icon or label; draw2 paints them as the colour
                    // dots for palette indexes 100, 101 and 102 (actionId + 94).
                    items.add(new ToolbarItem(7, null, null, null, true));
                    items.add(new ToolbarItem(8, null, null, null, true));
                } else {
					// 撤销
                    items.add(new ToolbarItem(1, resources.getDrawable(R.drawable.undo_b), resources.getDrawable(R.drawable.undo_w), ((Context) host).getString(R.string.undo),false));
                    // 恢复
					items.add(new ToolbarItem(2, resources.getDrawable(R.drawable.redo_b), resources.getDrawable(R.drawable.redo_w), ((Context) host).getString(R.string.redo), false));
					// 粗体
                    items.add(new ToolbarItem(9, resources.getDrawable(R.drawable.bold_b), resources.getDrawable(R.drawable.bold_w), "B", false));
                    // 下划线
                    items.add(new ToolbarItem(10, resources.getDrawable(R.drawable.u_b), resources.getDrawable(R.drawable.u_w), "U", false));
                    // 斜体
                    items.add(new ToolbarItem(11, resources.getDrawable(R.drawable.italic_b), resources.getDrawable(R.drawable.italic_w), "I", false));
                    // 字体颜色
                    items.add(new ToolbarItem(6, null, null, null, false));
                    // In this set the colour dots take no long press, so ToolbarHandler never acts
                    // on them.
                    items.add(new ToolbarItem(7, null, null, null, false));
                    items.add(new ToolbarItem(8, null, null, null, false));
                }
            }
			// Icon index: a light note or no note uses icons[1], and a dark note uses icons[0].
			int i;
			if(AppSettings.currentNote == null || !AppSettings.currentNote.isDark()) {
				i = 1;
			} else {
				i = 0;
			}
			// Slot width comes from integer division before the 0.5f is added; e.g. 1080 px over 9
			// items gives 120, and over 8 items gives 135.
			int margin = (int)(editor.getWidth() / items.size() + 0.5f);
			// Vertical centre of the 36dp strip whose bottom edge sits at host.getMarginBottom()
			// plus the scroll. offsetTop below is the strip's top edge.
			int offset = (int)(host.getMarginBottom() + scrolly - 36f * AppSettings.density / 2.0f);
			int offsetTop = (int)(host.getMarginBottom() + scrolly - 36f * AppSettings.density);
            if(host instanceof FiiNoteIME) {
				backgroundPaint.setColor(Color.WHITE);
				// Only the IME host gets an opaque white band behind the strip.
				canvas.drawRect(scrollx, offsetTop, scrollx + editor.getWidth(), (int)((host.getMarginBottom() + scrolly) + 0.5f), backgroundPaint);
			}
			// Stretched across the full editor width over the 19dp band directly above the strip.
			handDrawable.setBounds((int)scrollx, (int)(offsetTop - 19f * AppSettings.density), (int)(scrollx + editor.getWidth()), offsetTop);
			handDrawable.draw(canvas);
            // Read once per frame to decide which colour dot gets the 9dp ring.
            int currentColorIndex = host.getColorPalette().getCurrentColorIndex();
            strokePaint.setColor(ThemeColors.textColor);
            for(int n = 0; n < items.size(); n++) {
				float iconWidth = 8f * AppSettings.density;
				float iconHeight = 8f * AppSettings.density;
				int centerX = (int)(scrollx + n * margin + margin * 0.5f);
				// Bounds first hold a 16dp icon box for drawing. The loop's last line then widens them to the
				// full slot for hit-testing, so this order must stay.
				items.get(n).bounds.set((int)(centerX - iconWidth), (int)(offset - iconHeight), (int)(centerX + iconWidth), (int)(offset + iconHeight));
				if(items.get(n).icons[i] != null) {
					items.get(n).icons[i].setBounds(items.get(n).bounds);
                    // Undo and redo icons drop to alpha 85 of 255 when the key handler cannot undo
                    // or redo. Setting 255 in the other case matters, because the alpha stays on
                    // the drawable from frame to frame.
                    if(items.get(n).actionId == 1)
                        items.get(n).icons[i].setAlpha(!host.getKeyHandler().canUndo() ? 85 : 255);
                    else
                    if(items.get(n).actionId == 2)
                        items.get(n).icons[i].setAlpha(!host.getKeyHandler().canRedo() ? 85 : 255);
                    items.get(n).icons[i].draw(canvas);
                    // A 9dp ring marks bold, underline or italic while that style flag is on.
                    // FiiNote hosts have no such items.
                    if(!(host instanceof FiiNote) && (items.get(n).actionId == 9 && AppSettings.styleBold || items.get(n).actionId == 10 && AppSettings.styleUnderline || items.get(n).actionId == 11 && AppSettings.styleItalic))
                    	canvas.drawCircle(centerX, offset, 9f * AppSettings.density, strokePaint);
                } else
                if(items.get(n).actionId == 4) {
                    hashPaint.setColor(ThemeColors.textColor);
                    // Putting the baseline at offset + (-descent - ascent) / 2 places the middle
                    // of the glyph box on offset; e.g. ascent -16 and descent 4 give offset + 6.
                    canvas.drawText("#", centerX, offset + (-hashMetrics.descent - hashMetrics.ascent) / 2.0f, hashPaint);
                } else
                if(items.get(n).actionId == 13) {
                    tabPaint.setColor(ThemeColors.textColor);
                    // Item 13 is drawn as the word Tab, not as its label.
                    canvas.drawText("Tab", centerX, offset + (-tabMetrics.descent - tabMetrics.ascent) / 2.0f, tabPaint);
                } else {
                    // Every remaining item is a colour dot. actionId 6, 7 and 8 map to palette
                    // index 100, 101 and 102, the same mapping that handleTouch and ToolbarHandler
                    // use.
                    int colorIndex = items.get(n).actionId + 100 - 6;
                    circlePaint.setColor(ThemeColors.toDisplayColor(host.getColorPalette().getColor(colorIndex)));
                    canvas.drawCircle(centerX, offset, 7f * AppSettings.density, circlePaint);
                    if(currentColorIndex == colorIndex)
                        canvas.drawCircle(centerX, offset, 9f * AppSettings.density, strokePaint);
                }
                // Widens bounds to the whole slot: the slot width across, and 36dp plus 2 px tall
                // around offset. This is the area handleTouch hit-tests.
                items.get(n).bounds.set((int)(n * margin + scrollx), (int)(offset - 36f * AppSettings.density / 2.0f), (int)((n + 1) * margin + scrollx), (int)(offset + 36f * AppSettings.density / 2.0f + 2.0f));
            }

            // While a press is held and the finger is still on the item, its whole slot is tinted.
            if(pressed && selectedId > 0)
                canvas.drawRect(findItem(selectedId).bounds, selectionPaint);

            result = true;
		}
        return result;
	}

	/**
	 * When the toolbar is hidden mid-press, a release still
	 * clears the press and cancels the long press. Returns true when the event was consumed.
	 */
	public final boolean handleTouch(MotionEvent event) {
        boolean result;
        // When the toolbar is hidden, a new press is never taken, so the event is left for the
        // editor.
        if(!visible && event.getAction() == MotionEvent.ACTION_DOWN) {
            result = false;
        } else if(!visible) {
			// Any other event while hidden is consumed only if a press that started while the
			// toolbar was visible is still held.
			result = pressed;
			if(pressed) {
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                	handler.removeMessages(2);
                	pressed = false;
                	result = true;
                }
            }
        } else {
			float scrollx = editor.getScrollX() * editor.zoom;
			float scrolly = editor.getScrollY() * editor.zoom;
        	// Moves the touch point into the same scrolled, zoomed canvas space as the bounds
        	// stored by draw2.
        	float x = event.getX() + scrollx;
            float y = event.getY() + scrolly;
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                int k = 0;
                do
                {
                    if(k >= items.size())
                        break;
                    // The first slot that contains the point wins. Adjacent slots share an edge,
                    // and Rect.contains excludes the right edge, so at most one slot matches.
                    if(items.get(k).bounds.contains((int)x, (int)y))
                    {
                        editor.popup.show(AppSettings.currentNote != null && AppSettings.currentNote.isDark());
                        if(items.get(k).label != null) {
                        	// A labelled item shows its label above the slot, and only for a
                        	// FiiNote host.
                        	if(host instanceof FiiNote)
                            	editor.popup.show(editor, items.get(k).label, items.get(k).bounds.centerX(), items.get(k).bounds.top, scrollx, scrolly - AppSettings.getLocationInWindow(host)[1]);
                        } else {
                            // A colour dot shows its colour as hex. substring(2) drops the alpha
                            // byte, e.g. 0xFF3366CC gives "ff3366cc" and then "3366CC".
                            int colorIndex = items.get(k).actionId + 100 - 6;
                            int color = ThemeColors.toDisplayColor(host.getColorPalette().getColor(colorIndex));
                            editor.popup.textView.setTextColor(color);
                            editor.popup.show(editor, "#" + Integer.toHexString(color).substring(2).toUpperCase(), items.get(k).bounds.centerX(), items.get(k).bounds.top, scrollx, scrolly - AppSettings.getLocationInWindow(host)[1]);
                        }
                        pressed = true;
                        actionDone = false;
                        selectedId = items.get(k).actionId;
                        // Converts the slot from zoomed canvas space back to view scroll
                        // coordinates and redraws only that area, so the selection tint appears.
                        editor.superInvalidate((int)(items.get(k).bounds.left - scrollx + editor.getScrollX()), (int)(items.get(k).bounds.top - scrolly + editor.getScrollY()), (int)(items.get(k).bounds.right - scrollx + editor.getScrollX() + 0.5f), (int)(items.get(k).bounds.bottom - scrolly + editor.getScrollY() + 0.5f));
                        
                        // A long-press item arms message 2 for 520 ms; release or sliding off
                        // removes it before it fires.
                        if(items.get(k).longPress) {
                        	Message message = handler.obtainMessage(2);
                        	handler.sendMessageDelayed(message, 520);
                        }
                        break;
                    }
                    k++;
                } while(true);
            }

            // Release or cancel ends the press. It is handled before the slide-off check below, so
            // once a press exists it always returns true.
            if(pressed && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL))
            {
                handler.removeMessages(2);
                pressed = false;
                // selectedId 0 means the finger slid off the item, so nothing runs.
                if(selectedId > 0)
                {
                    editor.popup.dismiss();
                    ToolbarItem toolbaritem = findItem(selectedId);
                    editor.superInvalidate((int)(toolbaritem.bounds.left - scrollx + editor.getScrollX()), (int)(toolbaritem.bounds.top - scrolly + editor.getScrollY()), (int)(toolbaritem.bounds.right - scrollx + editor.getScrollX() + 0.5f), (int)(toolbaritem.bounds.bottom - scrolly + editor.getScrollY() + 0.5f));
                    if(!actionDone)
                    {
                    	if(selectedId == 1) {
                            host.getKeyHandler().undo();
                        } else
                        if(selectedId == 2) {
                            host.getKeyHandler().redo();
                        } else
                        if(selectedId == 9) {
                            // The style toggles act only for non-FiiNote hosts: the flag flips
                            // first, then the cursor helper applies it.
                            if(!(host instanceof FiiNote)) {
                        		AppSettings.styleBold = !AppSettings.styleBold;
	                            host.getEditor().cursorHelper.applyBold();
        					}
                        } else
                        if(selectedId == 11) {
                            if(!(host instanceof FiiNote)) {
	                            AppSettings.styleItalic = !AppSettings.styleItalic;
	                            host.getEditor().cursorHelper.applyItalic();
        					}
                        } else
                        if(selectedId == 10) {
                            if(!(host instanceof FiiNote)) {
	                            AppSettings.styleUnderline = !AppSettings.styleUnderline;
	                            host.getEditor().cursorHelper.applyUnderline();
        					}
                        } else 
                        if(selectedId == 3 || selectedId == 14) {
                        	// The branch follows the note's current calcCount, not which id was
                        	// tapped. A note with calculations goes to mode 7, mode 5 after a
                        	// non-text mode opens the table edit box, and otherwise the host goes
                        	// to mode 2. Each path waits 200 ms before showing its panel.
                        	if(AppSettings.currentNote != null && AppSettings.currentNote.calcCount > 0) {
								// 计算器
								host.handleKey(7, true);
								if(host.getCurrentMode() == 7) {
									editor.postDelayed(new SpecialDelayTask(this), 200);
								}
							} else if(host.getCurrentMode() == 5 && !ViewModeUtils.isTextMode(host.getPreviousMode())) {
								host.getTopMenu().hide();
								host.setKeyboardShown(true);
								AppSettings.save();
								AppSettings.setHandwriteFirst(true);
								host.attachEditText(2, host.getEditor().tableEditor.editBox);
								editor.postDelayed(new PopupDelayTask(this), 200);
							} else {
								host.handleKey(2, true);
								if(host.getCurrentMode() == 2) {
									editor.postDelayed(new InputDelayTask(this), 200);
								}
							}
                        } else
                        if(selectedId == 4)
                        {
                        	// Items 4 and 5 exist only in the FiiNote set, so these casts apply to
                        	// the host that built them.
                        	View view = ((FiiNote)host).pageScrollFrame.showLayout(R.layout.search, true, true, ((FiiNote)host).pageScrollFrame.panelParent, false);
                        	new SearchPanel((FiiNote)host, view, 4, null, 0, 0, null);
                        } else
                        if(selectedId == 5)
                        {
                        	((FiiNote)host).pageScrollFrame.showLayout(R.layout.nest_menu_smile_layout, true, true, null, false);
                        	new SmileMenu((FiiNote)host);
                        } else
                        if(selectedId == 12)
                        {
                        	if(!editor.lineBreakHandler.handle())
                        		;
                        } else
                        if(selectedId == 13)
                        	editor.cursorHelper.insertText("    ", false, true);
                        else
                        if(selectedId >= 6 && selectedId <= 8)
                        {
                            // Palette index of the tapped dot, e.g. 7 gives 101.
                            int i = selectedId + 100 - 6;
                            // In text mode, or in mode 5 with the table edit box showing, a
                            // selection gets recoloured instead of the current colour being
                            // changed.
                            if(ViewModeUtils.isTextMode(host.getCurrentMode()) || host.getCurrentMode() == 5 && host.getEditor().tableEditor.editBox.getVisibility() == View.VISIBLE)
                            {
                            	// 若当前选中文本，更改文本颜色
                                FiiEditText edittext;
                                if(host.getCurrentMode() == 5)
                                    edittext = host.getEditor().tableEditor.editBox;
                                else
                                    edittext = host.getEditor();
                                int j = edittext.getSelectionStart();
                                int k = edittext.getSelectionEnd();
                                // The selection ends can come reversed; they are swapped so that j
                                // is the start.
                                if(j > k) {
                                	int l = j;
                                    j = k;
                                    k = l;
                                }
                                // Only a non-empty selection is recoloured. With just a caret, the
                                // code falls through to the palette change below.
                                if(j >= 0 && j != k) {
                                    // Picking the current colour again on a selection changes no
                                    // text and only resets the page frame colour for FiiNote.
                                    if(i == host.getColorPalette().getCurrentColorIndex()) {
										if(host instanceof FiiNote)
                                        	((FiiNote)host).pageScrollFrame.setColor(1, ThemeColors.textColor, 255);
                                        return true;
                                    }
                                    host.getColorPalette().select(i);
                                    // The colour is selected first so that getColor(i) and the
                                    // current index agree; then the range j to k is coloured.
                                    SpanUtils.applyColor(host.getKeyHandler(), (FiiSpannableStringBuilder)edittext.getText(), j, k, host.getColorPalette().getColor(i));
                                    host.getEditor().invalidate();
                                    return true;
                                }
                            }
							// With no selection, tapping the current colour again only redraws the
							// toolbar. Any other colour becomes current, and the top menu
							// refreshes.
							if(i == host.getColorPalette().getCurrentColorIndex()) {
								editor.refreshToolbar(true, AppSettings.currentNote != null && AppSettings.currentNote.isDark());
								return true;
							}
                            host.getColorPalette().select(i);
                            if(host instanceof FiiNote)
                            	((FiiNote)host).topMenuController.refresh(AppSettings.currentNote != null && AppSettings.currentNote.isDark());
                        }
                    }
                }
                // Every release or cancel during a press is consumed, even when no action ran.
                return true;
            }
            // A move or any other event is consumed while a press is held.
            result = pressed;
            if(pressed && selectedId > 0)
            {
                ToolbarItem item = findItem(selectedId);
                // Sliding off the slot drops the press target: the long press is cancelled, the
                // tint is cleared and selectedId is set to 0. pressed stays true, so later events
                // are still consumed until the release.
                if(!item.bounds.contains((int)x, (int)y))
                {
                    handler.removeMessages(2);
                    editor.superInvalidate((int)(item.bounds.left - scrollx + editor.getScrollX()), (int)(item.bounds.top - scrolly + editor.getScrollY()), (int)(item.bounds.right - scrollx + editor.getScrollX() + 0.5f), (int)(item.bounds.bottom - scrolly + editor.getScrollY() + 0.5f));
                    selectedId = 0;
                    editor.popup.dismiss();
                    return true;
                }
            }
        }
        return result;
    }
}
