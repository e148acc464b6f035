/*
 * Draws a bottom tool strip onto the editor's canvas and turns touches on it into editing, input
 * and menu actions. draw runs on every frame: it picks a layout from the host type, the host's
 * current and previous modes, the note's state and whether text is being edited. It paints that
 * layout, stores the hit rectangles in buttonRects, mainButtonRects and primaryRect, and records
 * the chosen layout in mode. handleTouch reads mode and those rectangles, so it hit-tests whatever
 * the last draw laid out, and mode 0 claims no new press. A press is tracked in pressed,
 * pressedIndex and longPressed, and its action runs on release unless a long press or a slide off
 * the button cancelled it; message 2 on the handler is posted for held keys and removed on the
 * release, cancel and slide-off paths.
 */
package com.selrara.fiinote.editor.core;

import static com.selrara.fiinote.storage.AppSettings.density;
import static com.selrara.fiinote.storage.AppSettings.densityBase;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiPopupWindow;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.commonviews.DropdownMenu;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.editor.FiiNoteViewer;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.topmenu.MenuScrollView;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.leftmenu.NestMenu;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.wxapi.FiiKeyboard;
import com.selrara.fiinote.wxapi.ImeHost;

public final class EditorToolbar2
{
	/**
	 * Text drawn over a locked note; it is read from resources on the first such draw and then
	 * kept for every instance, because the field is static.
	 */
	private static String secretText;
	/**
	 * Static, so every instance and the static drawCaptureButtons share one paint; the constructor
	 * sets its stroke style, and each caller sets its colour and width right before drawing with
	 * it.
	 */
	private static final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Frame of the selection button in the editing layout; static and overwritten on every draw
	 * that has a selection, so it holds no state between frames.
	 */
	private static final RectF selectionRect =  new RectF();
	/**
	 * Metrics of secretPaint, taken once on the first locked-note draw and reused afterwards, so a
	 * later change of font or size in secretPaint does not update them.
	 */
	private Paint.FontMetrics textMetrics;

	private final Drawable navLeftIcon;
	private final Drawable navRightIcon;
	private final Drawable spaceIcon;
	private final Drawable newlineIcon;
	private final Drawable handIcon;
	private final Drawable keyboardIconBlack;
	private final Drawable keyboardIconWhite;
	
	final EditorHost host;
	final Editor editor;

	private final TextPaint secretPaint = new TextPaint();
	private final Paint pressPaint = new Paint();

	private final Drawable editIconBlack;
	private final Drawable editIconWhite;
	private final Drawable backspaceBlack;
	private final Drawable backspaceWhite;
	private final String[] labels;
	/**
	 * Rows are button indexes as passed to drawButton, columns are the clr value 0 or 1; row 0 is
	 * never filled because index 0 is always drawn as a ring.
	 */
	private final Drawable[][] iconGrid = new Drawable[5][2];
	/**
	 * Row 0 holds the undo icons and row 1 the redo icons, again with one column per clr value;
	 * only column 1 is read in this class.
	 */
	private final Drawable[][] toggleIconGrid = new Drawable[2][2];
	/**
	 * Five slots of the FiiNote layout; drawButton first uses an entry as the visible frame and
	 * then leaves the whole slot in it, which is what handleTouch tests.
	 */
	private final RectF[  ] buttonRects = new RectF[ ]{
			new RectF(), new RectF(), new RectF(), new RectF(), new RectF()
	};
	/**
	 * Six slots of the layout for other hosts: five equal buttons from the left plus the wide
	 * button at the right edge, which is entry 5 and pressedIndex 6.
	 */
	private final RectF[  ] mainButtonRects = new RectF[ ]{
			new RectF(),new RectF(), new RectF(), new RectF(), new RectF(), new RectF()
	};
	/**
	 * First slot in FiiNote layouts 3 to 6; it is set in draw and tested in handleTouch as
	 * pressedIndex 1.
	 */
	private final Rect primaryRect = new Rect();
	/**
	 * Layout chosen by the last draw: 0 none, 1 handwriting, 3 idle, 4 or 5 editing with a
	 * selection, 6 editing without one, 7 and 8 for hosts other than FiiNote. draw resets it to 0
	 * first, so a layout that is no longer drawn stops taking presses.
	 */
	int mode;
	/**
	 * Set by onLongPress while a key is held; each release path checks it and skips the button's
	 * action when it is set.
	 */
	boolean longPressed;
	/**
	 * One-based index of the pressed slot, 0 when no slot is pressed; for the array rectangles the
	 * slot is entry pressedIndex - 1.
	 */
	int pressedIndex;
	/**
	 * True from a hit on ACTION_DOWN until release or cancel; it stays true after a slide off the
	 * button, so the rest of the gesture is still consumed.
	 */
	private boolean pressed;
	/**
	 * Passed to setCandidateIndex when slot 5 is released in layout 7; it starts at 20.
	 */
	int sizeLevel = 20;
	private Paint dotPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	/**
	 * Square badge frame of 13dp half size around a slot centre, reused for each badge drawn.
	 */
	RectF markRect = new RectF();
	private final Paint bgPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private Paint titlePaint;
	private Paint.FontMetrics titleMetrics;
	private Paint subPaint;
	private Paint.FontMetrics subMetrics;
	/**
	 * Only message 2 is posted and removed here, for held keys.
	 */
	private final Handler handler = new RepeatKeyHandler(this);

	public EditorToolbar2(EditorHost host, Editor editor)
	{
		this.host = host;
		this.editor = editor;
		// The host must also be a Context: resources, strings, settings and popups all come from
		// casting it.
		Resources resource = ((Context) host).getResources();
		navLeftIcon = resource.getDrawable(R.drawable.navleft);
		navRightIcon = resource.getDrawable(R.drawable.navright);
		spaceIcon = resource.getDrawable(R.drawable.kongge_w);
		newlineIcon = resource.getDrawable(R.drawable.huanhang_w);
		handIcon = resource.getDrawable(R.drawable.handpantouying);
		keyboardIconBlack = resource.getDrawable(R.drawable.ic_menu_keyboard_black);
		keyboardIconWhite = resource.getDrawable(R.drawable.ic_menu_keyboard_white);
		editIconBlack = resource.getDrawable(R.drawable.menu_edit_b);
		editIconWhite = resource.getDrawable(R.drawable.menu_edit_w);
		backspaceBlack = resource.getDrawable(R.drawable.backspace_b);
		backspaceWhite = resource.getDrawable(R.drawable.backspace_w);
		// Both columns of rows 1 to 4 are filled; row 0 stays empty since drawButton draws a ring
		// for index 0 before it would read the grid.
		iconGrid[2][0] = resource.getDrawable(R.drawable.kongge_b);
		iconGrid[3][0] = resource.getDrawable(R.drawable.huanhang_b);
		iconGrid[4][0] = backspaceBlack;
		iconGrid[1][0] = editIconBlack;
		iconGrid[2][1] = resource.getDrawable(R.drawable.kongge_w);
		iconGrid[3][1] = resource.getDrawable(R.drawable.huanhang_w);
		iconGrid[4][1] = backspaceWhite;
		iconGrid[1][1] = editIconWhite;
		toggleIconGrid[0][0] = resource.getDrawable(R.drawable.undo_b);
		toggleIconGrid[1][0] = resource.getDrawable(R.drawable.redo_b);
		toggleIconGrid[0][1] = resource.getDrawable(R.drawable.undo_w);
		toggleIconGrid[1][1] = resource.getDrawable(R.drawable.redo_w);
		
		// Popup labels by button index for the FiiNote layout; entries 0 and 1 are null, so those
		// two buttons show no label, and other hosts get no array because only the FiiNote path
		// reads it.
		if (host instanceof FiiNote)
		{
			labels = new String[]{ null, null, ((Context) host).getString(R.string.space),((Context) host).getString(R.string.add_line)  ,"BACKSPACE"  };
		}
		else
		{
			labels = null;
		}
		// Translucent fill drawn over a pressed button's hit rectangle.
		pressPaint.setStyle(Paint.Style.FILL);
		pressPaint.setColor(0x8033b5e5);
		
		bgPaint.setStyle(Paint.Style.FILL);
		
		titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setFakeBoldText(true);

		titlePaint.setTextSize(17 * density);
		
		titlePaint.setColor(0xffff0000);
		titleMetrics = new Paint.FontMetrics();
		titlePaint.getFontMetrics(titleMetrics);


		// Draws and measures the send label of the right-hand button in the layout for other
		// hosts; subMetrics centres that text on the strip's middle.
		subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		subPaint.setTextAlign(Paint.Align.CENTER);

		subPaint.setTextSize(13 * density);
		
		subPaint.setFakeBoldText(true);

		subPaint.setColor(0xffff0000);
		
		subMetrics = new Paint.FontMetrics();
		subPaint.getFontMetrics(subMetrics);

		dotPaint.setStyle(Paint.Style.FILL);
		
		
		// Only the style, cap and join are set here; the colour and stroke width change per call,
		// so any code drawing with this paint must set them first.
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeCap(Paint.Cap.ROUND);
		circlePaint.setStrokeJoin(Paint.Join.ROUND);

		
	}
	
	/** The line break key of the handwriting panel: a new line at the cursor. */
	public final boolean handle() {
		// Returns true regardless, telling the caller that the key was consumed.
		editor.cursorHelper.insertText("\n", false, true);
		return true;
	}

	/** A key held long enough: the repeat has started, so its release adds no keystroke. */
	final void onLongPress() {
		// Each button press resets the flag to false, so it only affects the press that is
		// currently held.
		longPressed = true;
		editor.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
	}

	/**
	 * Static, so it draws without an instance; draw uses it when the host's mode is -1, and in
	 * that case mode stays 0, so these two buttons take no touches through handleTouch.
	 */
	public static void drawCaptureButtons(Context context, Canvas canvas,int scrollX,int scrollY,int width,int height,int baseColor)
	{
		// The centre line of a 55dp strip that ends at the bottom of the given area.
		int y= (int) (scrollY+ height - 55 * density / 2);
		// The first slot is a sixth of the width, capped at 40dp: with a width of 1080 and a
		// density of 3, 180 is above 120, so bw becomes (int)(120.5) = 120 and the ring sits 60px
		// in from the edge.
		int bw = width / 6;
		if (bw > 40 * density)
		{
			bw =(int)(40 * density+0.5f);
		}
		float x;
		if (AppSettings.load(null).rtl)
		{ 
			// RTL mirrors the slot to the right edge, with its centre half a slot in from that
			// edge.
			x = scrollX + width - bw / 2;
		}
		else
		{
			x = scrollX + bw / 2;
		}

		// A base colour other than opaque black gives a white ring and the cam_b icon, and opaque
		// black gives a black ring and cam_w.
		circlePaint.setColor( baseColor != 0xff000000 ? 0xffffffff : 0xff000000);
		circlePaint.setStrokeWidth(Math.max(density/2, 1));
		// A null host always takes the ring branch, so the clock icon and the red editing ring
		// never appear here.
		drawRecordIndicator(null, canvas, baseColor != 0xff000000, x, y);
		if (AppSettings.load(null).rtl)
		{
			// The camera icon sits 25dp past the first slot: with bw 120 and density 3 its centre
			// is 120 + 75 = 195px from the edge.
			x = scrollX + width - bw - 50 * density / 2;
		}
		else
		{
			x = scrollX + bw + 50 * density / 2;
		}

		// newDrawable gives a separate instance, so the setBounds below does not move the drawable
		// that the resources hand out to other callers.
		Drawable drawable = context.getResources().getDrawable(baseColor != 0xff000000 ? R.drawable.cam_b : R.drawable.cam_w).getConstantState().newDrawable();
		drawable.setBounds((int)(x - 16*density/2),(int)(y-16*density/2),(int)(x+16*density/2),(int)(y+16*density/2));
		drawable.draw(canvas);
	}
	
	/**
	 * sk is the icon column (clr). offset shrinks the drawn button from each side of its slot.
	 * Slots 0 and 1 get a ring or a fixed 16dp icon, and slots 2 and up are sized from the icon's
	 * intrinsic size scaled by density / densityBase.
	 */
	private void drawButton(Canvas canvas, int index, float x, float y, int l, int r, int sk, float offset)
	{ 
		// (r - l) / 2 is integer division before the float offset is taken off: with l 0, r 210
		// and offset 9, dw is 105 - 9 = 96, so the frame spans x ± 96 and is 34dp tall.
		float dw = (r - l) / 2 - offset; 

		buttonRects[index].set((int)(x-dw),(int)(y-17*density) ,(int)(dw+x),(int)(17*density+y) );
		canvas.drawRoundRect(buttonRects[index], 3*density,3*density, bgPaint);
		canvas.drawRoundRect(buttonRects[index], 3*density,3*density,ThemeColors.borderPaint);  
		// The ring is white whatever sk is; its radius is 8dp less 2dp.
		if (index == 0)
		{
			circlePaint.setColor(0xffffffff);
			circlePaint.setStrokeWidth(density); 
			canvas.drawCircle(  x,  y, 16*density/2-(density*2), circlePaint);
		}
		else if (index == 1 && AppSettings.load((Context) host).handwriteMode == 0)
		{
			// With handwriteMode 0, slot 1 shows this icon instead of the grid's edit icon; a
			// release on that slot then opens the nest menu.
			Drawable drawable = ((Context) host).getResources().getDrawable(R.drawable.hwsetting_b);
			drawable.setBounds((int) (x - 16*density/2), (int) (y - 16*density/2), (int) (16*density/2 + x), (int) (16*density/2 + y));
			drawable.draw(canvas);
		}
		else
		{
			if (index  >= 2 )
			{
				// Icons of slots 2 to 4 keep their own aspect: an intrinsic width of 48 with
				// densityBase 3 gives fw 16, drawn 32px wide at density 2.
				float fw = iconGrid[index][sk].getIntrinsicWidth() / densityBase;
				float fh = iconGrid[index][sk].getIntrinsicHeight() / densityBase;
				iconGrid[index][sk].setBounds((int) (x-density*fw/2), (int) (y-density*fh/2), (int) (fw*density/2+x), (int) (fh*density/2+y));
			}
			else
			{
				// Reached for index 1 when handwriteMode is not 0; that icon is fixed at 16dp.
				iconGrid[index][sk].setBounds((int)(x - 16*density/2), (int)(y - 16*density/2), (int)(16*density/2 + x), (int)(16*density/2 + y));
			}
			iconGrid[index][sk].draw(canvas);
		}
		// Widens the rectangle to the whole slot after drawing, 55dp tall plus 2px, so a touch in
		// the gap around the visible frame still hits the button.
		buttonRects[index].set(l, (int) (y - 55 * density / 2), r, (int) (55 * density / 2 + y + 2));
		
	}
	
	/**
	 * The clock icon is drawn only for a FiiNote whose alarmNoteId is set and equals the current
	 * note's id, or when there is no current note. With a null host it is always the ring. The
	 * ring is red while recording.
	 */
	private static void drawRecordIndicator(EditorHost host, Canvas canvas,boolean bk,float x,float y)
	{
		NoteItem cn = AppSettings.currentNote;
		if( host != null && host instanceof FiiNote && ((FiiNote)host).alarmNoteId != null &&
				(cn == null || ((FiiNote)host).alarmNoteId.equals( cn.id ) ))
		{
			Drawable drawable = ((FiiNote)host).getResources().getDrawable( bk ? R.drawable.clock_b:R.drawable.clock_w);
			drawable.setBounds((int)(x - 16 * density/2), (int)(y - 16 * density/2), (int)(16 * density/2 + x), (int)(16 * density /2 + y));
			drawable.draw(canvas);
		}
		else
		{
			// ringPaint is a shared paint from ThemeColors, so its stroke width is saved here and
			// put back below after the ring is drawn.
			float w =ThemeColors.ringPaint.getStrokeWidth();
			ThemeColors.ringPaint.setStrokeWidth(density);
			ThemeColors.ringPaint.setColor( (host != null && host instanceof FiiNote
				&& ((FiiNote)host).autoSaver.isEditing()) ? 0xffff0000: (bk ? 0xffcccccc  : 0xff333333 ));
			// Both circles share the radius 8dp - 2dp, which is 18px at density 3; the caller's
			// circlePaint is drawn first and ringPaint is drawn over it.
			canvas.drawCircle(x,y, 16*density/2-(density*2), circlePaint);
			canvas.drawCircle(x,y, 16*density/2-(density*2), ThemeColors.ringPaint);
			ThemeColors.ringPaint.setStrokeWidth(w);
		}
	}

	private void showTopBar()
	{
		// Only FiiNote hosts have the top menu add button; state 5 is used when the current mode
		// name equals modeNames[1], and state 6 otherwise.
		if (host instanceof FiiNote)
		{
			((FiiNote) host).topMenuController.addButton.setState(!AppSettings.modeNames[1].equals(AppSettings.currentModeName) ? 6 : 5);
			((FiiNote) host).topMenuController.addButton.setVisibility(View.VISIBLE);
		}

	}

	public final void showPaperMenu()
	{
		String str = ((Context) host).getString(R.string.paper_background);
		// Keyboard hosts get 7 entries that are all colours; other hosts get 10, with camera and
		// gallery first, the colours at 2 to 8 and PNG last.
		CharSequence[] labels;
		if (host instanceof FiiKeyboard)
		{
			labels = new CharSequence[]{null, null, null, null, null, null, null};
		}
		else
		{
			labels = new CharSequence[]{((Context) host).getString(R.string.camera), ((Context) host).getString(R.string.gallery), null, null, null, null, null, null, null, "PNG"};	
		}

		// Offset of the first colour entry; the listener receives it with the colour table to map
		// a picked row back to a colour.
		int index = (host instanceof FiiKeyboard) ? 0 : 2;
		// Seven paper colours in row order; the loop below writes one label for each.
		final int[] colors = new int[]{0xff8fd5e1, 0xff000000, 0xff8fe1c6, 0xffbfe28f, 0xffe1e18f, 0xffe1c88f, 0xffffffff};
		for (int i = 0; i < 7; i++)
		{
			int color = colors[i];
			SpannableStringBuilder sb = new SpannableStringBuilder(str);
			// Every colour row shows the same paper-background text, told apart only by this
			// background span.
			sb.setSpan(new BackgroundColorSpan(color), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			labels[i + index] = sb;
		}
		ItemSelectListener listener = new ItemSelectListener(this,index,colors);
		SelectableArrayAdapter<CharSequence> adapter = new SelectableArrayAdapter<CharSequence>((Context) host, R.layout.popup_menu_list_item2, R.id.list_item_tv, labels);
		
		// Width 130dp; the -1 argument is passed through to DropdownMenu as it stands.
		DropdownMenu dm = new DropdownMenu((Context) host, adapter, -1, (int) (130.0F * density));
		dm.listener = listener;

		// Anchored to the bottom-right of the editor's parent view.
		dm.popupWindow.showAtLocation((View) editor.getParent(), Gravity.BOTTOM|Gravity.RIGHT, 0, 0);

	}
	
	public final void draw(Canvas canvas)
	{ 
		// Cleared before any early return, so a frame that draws no touchable strip also stops
		// handleTouch from taking new presses.
		mode = 0;
		// Nothing is drawn while a gesture is active.
		if (editor.gesture.active)
		{
			return ;
			
		}

		// Zoomed scroll offset: every rectangle stored by draw is in this shifted space,
		// handleTouch adds the same offset to event coordinates, and each superInvalidate call
		// converts back by subtracting it and adding the raw scroll.
		float vl =editor.getScrollX() * editor.zoom;
		float vt = editor.getScrollY() * editor.zoom;

		// A locked note in mode 0 or 6 shows only a red label, and mode stays 0, so no button
		// reacts to presses.
		if ((   host.getCurrentMode() == 0 || host.getCurrentMode() == 6) && AppSettings.currentNote != null && AppSettings.currentNote.isLocked())
		{
			// Starts from the editor's paint so that the note's other text settings carry over,
			// then overrides typeface, size, colour and weight.
			secretPaint.set(editor.getPaint());

			if (AppSettings.currentNote.getFontName() != null)
			secretPaint.setTypeface(AppSettings.loadTypeface(AppSettings.currentNote.getFontName()));

			secretPaint.setTextSize(16 * density);

			secretPaint.setColor(0xffff0000);
			secretPaint.setFakeBoldText(true);
			float x;
			
			if (AppSettings.load((Context) host).rtl)
			{
				secretPaint.setTextAlign(Paint.Align.RIGHT);
				x = host.getPageCount() + vl - 14 * density;
			}
			else
			{
				secretPaint.setTextAlign(Paint.Align.LEFT);
				x = 14 * density + vl;	
			} 
			if (textMetrics == null) textMetrics = secretPaint.getFontMetrics();
			// Vertical centre of the 55dp strip whose bottom edge is the host's bottom margin plus
			// the zoomed scroll; every layout below uses the same centre.
			int y = (int) (host.getMarginBottom() + vt - 55 * density / 2);
			if (secretText == null) secretText = ((Context) host).getString(R.string.secret);
			// Adding (-descent - ascent) / 2 to the baseline centres the glyph box on y: with
			// ascent -30 and descent 8 the baseline is y + 11, so the text spans y - 19 to y + 19.
			canvas.drawText(secretText, x, y + (-textMetrics.descent - textMetrics.ascent) / 2, secretPaint);
			
			return;
		}


		// Viewer hosts, mode 6, an active inputHandler, a visible calcPanel, mode -1 entered from
		// 6, and a book in the trash all leave mode at 0.
		if (   host.getCurrentMode() == 6 || host instanceof FiiNoteViewer || (editor.inputHandler != null && editor.inputHandler.isActive()) || (editor.calcPanel != null && editor.calcPanel.isVisible())  || (host.getCurrentMode() == -1 && host.getPreviousMode() == 6) || ( AppSettings.currentBook != null
			&& NoteStorage.isTrashPath( AppSettings.currentBook )))
		{
			// no toolbar in these states
		}
		else
		if (host.getCurrentMode() == -1)
		{
			NoteItem item = AppSettings.currentNote; 
			// Without a note the page colour is the base, and with a note it is the settings'
			// white colour when the note is dark or opaque black otherwise; drawCaptureButtons
			// picks its icon colours from that.
			drawCaptureButtons((Context) host, canvas, editor.getScrollX(), editor.getScrollY(), editor.getWidth(), editor.getHeight(), item == null ? ThemeColors.pageColor : item.isDark() ? AppSettings.load(null).whiteColor : 0xff000000);
		}
		else
		{
			// Icon column for drawButton: 1 when there is no note or the note is not dark, and 0
			// for a dark note.
			int clr = ((AppSettings.currentNote == null || !AppSettings.currentNote.isDark()) ? 1 : 0);
			if (!(host instanceof FiiNote))
			{
				// Top of the strip, one full 55dp above the bottom margin.
				int tm = (int) (host.getMarginBottom() + vt - 55 * density );


				{

					bgPaint.setColor(0xffffffff);
					canvas.drawRect(vl, tm, vl + editor.getWidth(), (int) (host.getMarginBottom() + vt + 0.5f), bgPaint);
					// The hand icon fills a 19dp band just above the strip, stretched across the
					// editor's width.
					handIcon.setBounds((int) (vl), (int) (tm - 19 * density), (int) (editor.getWidth() + vl), tm);
					handIcon.draw(canvas);
				}

				// Editing takes precedence over handwriting: 8 while editing, 1 in a handwrite
				// mode and 7 otherwise; handleTouch chooses its branch from this value.
				if (editor.isEditing(false))
				{
					mode = 8;
				}
				else
				if (ViewModeUtils.isHandwriteMode(host.getCurrentMode()))
					mode = 1;
				else
				{
					mode = 7;
				}

				bgPaint.setColor(0xe0f1f1f1);

				float pad = 3 * density;

				int y = (int) (host.getMarginBottom() + vt - 55 * density / 2);
				ThemeColors.badgePaint.setColor(0xff808080);

				// The right-hand button fits the send text plus four pads, but is at least 63dp
				// wide: text of 100px plus 36px of padding at density 3 is 136, which is raised to
				// 189.
				int tw = (int) (subPaint.measureText(((Context) host).getString(R.string.send)) + pad * 4 );
				if (tw < (int) (63 * density))
				{
					tw =(int)(63 * density);
				}

				// Integer division before the cast: with a width of 1080 and tw 189, (1080 - 189)
				// / 5 gives 178.
				float aw = (editor.getWidth() - tw) / 5;

				// Each of the five buttons is 63dp wide, shrunk to aw if they would not fit: 189
				// is above 178, so every slot becomes 178px wide.
				int bw = (int) (63 * density);
				if (bw > aw)
				{
					bw = (int) (aw);	

				}

				float l = vl;
				for (int i = 0; i < 5; i++)
				{
					// Slot centre: with bw 178 the centres are 89, 267, 445, 623 and 801px right
					// of vl.
					float x = (int) l + 0.5f * bw;
					float hw = bw / 2.0f - pad;
					l += bw;
					// The hit rectangle is the whole 55dp height and the slot width less one pad
					// on each side, so adjacent slots leave a small gap that takes no presses.
					mainButtonRects[i].set((int) (x - hw), (int) (y - 55 * density / 2), (int) (hw + x), (int) (55 * density / 2 + y));
					if (i == 0)
					{
						// This writes into iconGrid itself, so entry [1][1] keeps the nav icon
						// after this frame, and drawButton reads the same entry.
						if (host instanceof FiiKeyboard)
						{
							if (mode == 7)
								iconGrid[1][1] = navLeftIcon;
							else
								iconGrid[1][1] = navRightIcon;
						}
						iconGrid[1][1].setBounds((int) (x - 16 * density/2), (int) (y - 16 * density/2), (int) (x + 16 * density/2 ), (int) (y + 16 * density/2  ));
						iconGrid[1][1].draw(canvas);
					}
					else
					if (mode == 7 )
					{
						if (i == 1)
						{
							// Undo and redo are dimmed to alpha 85 when the key handler cannot
							// perform them; a press is still taken and runs undo or redo on
							// release.
							toggleIconGrid[0][1].setAlpha(host.getKeyHandler().canUndo() ? 255 : 85);
							toggleIconGrid[0][1].setBounds((int) (x - 16 * density/2), (int) (y - 16 * density/2), (int) (x + 16 * density/2 ), (int) (y + 16 * density/2  ));
							toggleIconGrid[0][1].draw(canvas);
						}
						else
						if (i == 2)
						{
							toggleIconGrid[1][1].setAlpha(host.getKeyHandler().canRedo() ? 255 : 85);
							toggleIconGrid[1][1].setBounds((int) (x - 16 * density/2), (int) (y - 16 * density/2), (int) (x + 16 * density/2 ), (int) (y + 16 * density/2  ));
							toggleIconGrid[1][1].draw(canvas);
						}
						else
						if (i == 3)
						{
							Drawable drawable =   ((Context) host).getResources().getDrawable(DrawableResolver.resolve ( ((ImeHost) host).getStatus(),false));
							drawable.setBounds((int) (x - 16 * density/2), (int) (y - 16 * density/2), (int) (x + 16 * density/2), (int) (16 * density/2 + y));
							drawable.draw(canvas);
							
							// Slots 3 and 4 test the same ImeHost mode with opposite results, so
							// exactly one of them gets the red badge; a release on slot 4 also
							// branches on that mode.
							if (((ImeHost) host).getMode() == 0 )
							{
								ThemeColors.badgePaint.setColor(0xffff0000);
								float w = 13 * density;
								markRect.set(x - w, y - w, x + w, w + y);
								canvas.drawRoundRect(markRect, 2 *density, 2*density, ThemeColors.badgePaint);
							}
							
						}
						else
						if (i == 4)
						{
							if ( ((ImeHost) host).getMode() != 0   )
							{
								ThemeColors.badgePaint.setColor(0xffff0000);
								float w = 13 * density;
								markRect.set(x - w, y - w, x + w, w + y);
								canvas.drawRoundRect(markRect, 2 *density, 2*density, ThemeColors.badgePaint);
							}
							Drawable drawable = ((Context) host).getResources().getDrawable(R.drawable.eraser_w);
							drawable.setBounds((int) (x - 16 * density/2), (int) (y - 16 * density/2), (int) (x + 16 * density/2), (int) (y + 16 * density/2));
							drawable.draw(canvas);
						}
						
					}
					else if (mode == 8 )
					{
						if (i == 1)
						{
							Drawable drawable = ((Context) host).getResources().getDrawable( R.drawable.copy_w);
							drawable.setBounds((int) (x - 16 * density/2), (int) (y - 16 * density/2), (int) (x + 16 * density/2 ), (int) (y + 16 * density/2  ));
							drawable.draw(canvas);
						}
						else
						if (i == 2)
						{
							Drawable drawable = ((Context) host).getResources().getDrawable( R.drawable.brush_color_w);
							drawable.setBounds((int) (x - 16 * density/2), (int) (y - 16 * density/2), (int) (x + 16 * density/2 ), (int) (y + 16 * density/2  ));
							drawable.draw(canvas);
						}
						else
							if (i == 3)
						{
							Drawable drawable = ((Context) host).getResources().getDrawable( R.drawable.textmore_w);
							drawable.setBounds((int) (x - 16 * density/2), (int) (y - 16 * density/2), (int) (x + 16 * density/2 ), (int) (y + 16 * density/2  ));
							drawable.draw(canvas);
						}
						else
						if (i == 4)
						{
							iconGrid[4][1].setBounds((int) (x - 16*density/2), (int) (y - 16*density/2), (int) (x + 16*density/2), (int) (y + 16*density/2));
							iconGrid[4][1].draw(canvas);
						}
					}
					else
					{
						// Layout 1: keyboard hosts get a colour dot and space, newline and
						// backspace keys, and other hosts draw only slot 1 and then stop.
						if (host instanceof FiiKeyboard)
						{
							if (i == 1)
							{
								// The dot shows the palette's current colour after toDisplayColor
								// converts it for display.
								int index = host.getColorPalette().getCurrentColorIndex();
								dotPaint.setColor(ThemeColors.toDisplayColor(host.getColorPalette().getColor(index)));
								canvas.drawCircle(x, y, 7 * density, dotPaint);
							}
							else
							if (i == 2)
							{
								spaceIcon.setBounds((int) (x - 16 * density/2), (int) (y - 16 * density/2), (int) (x + 16 * density/2), (int) (y + 16 * density/2 ));
								spaceIcon.draw(canvas);
							}
							else
							if (i == 3)
							{
								newlineIcon.setBounds((int) (x - 16 * density/2), (int) (y - 16 * density/2), (int) (x + 16 * density/2), (int) (y + 16 * density/2 ));
								newlineIcon.draw(canvas);
							}
							else
							if (i == 4)
							{
								backspaceWhite.setBounds((int) (x - 16*density/2), (int) (y - 16*density/2), (int) (x + 16*density/2), (int) (y + 16*density/2));
								backspaceWhite.draw(canvas);
							}
						}
						else
						{
							if (i == 1)
							{
								Drawable drawable = ((Context) host).getResources().getDrawable( R.drawable.menu_paint_w);
								drawable.setBounds((int) (x - 16 * density/2), (int) (y - 16 * density/2), (int) (x + 16 * density/2), (int) (y + 16 * density/2 ));
								drawable.draw(canvas);
							}
						}	
					}

					// Other hosts leave the loop after slot 1, so mainButtonRects 2 to 4 keep
					// their bounds from an earlier frame; handleTouch for this layout tests only
					// entries 0, 1 and 5.
					if (!(host instanceof FiiKeyboard) && mode == 1 && i == 1)
					{
						break;
					}
				}

				// The wide button's right edge is the editor's right edge; its centre is half of
				// tw in from there, and its hit width is tw less two pads.
				int x = (int) (editor.getWidth() + vl);
				float hw = tw / 2.0f - pad;
				mainButtonRects[5].set((int) (x - 0.5f * tw - hw), (int) (y - 55 * density / 2), (int) (hw + (x - 0.5f * tw)), (int) (55 * density / 2 + y));
				// The same hasAddMenu test decides the wide button's action on release, so the
				// icon and the action agree.
				if (AppSettings.currentNote != null && AppSettings.currentNote.hasAddMenu())
				{
					Drawable drawable;
					if (host instanceof FiiKeyboard && mode != 7)
					{
						drawable = keyboardIconWhite;
					}
					else
						drawable = ((Context) host).getResources().getDrawable(R.drawable.add_circle_w);

					drawable.setBounds((int) (x - 0.5f * tw - 16 * density / 2), (int) (y - 16 * density / 2), (int) (x - tw * 0.5f + 16 * density / 2), (int) (16 * density / 2 + y));
					drawable.draw(canvas);
				}
				else
				{
					canvas.drawText(((Context) host).getString(R.string.send), x - tw * 0.5f, (-subMetrics.descent - subMetrics.ascent) / 2 + y, subPaint);
				}

				// pressedIndex 1 to 6 maps onto mainButtonRects 0 to 5; this layout returns here,
				// so the FiiNote layouts below never run for these hosts.
				if (pressed )
				{
					if (pressedIndex > 0 && pressedIndex <= 6)
						canvas.drawRect(mainButtonRects[pressedIndex - 1], pressPaint);
				}
				return;

			}

			// Slot widths for FiiNote: with a width of 1080 and density 3, bw 180 is capped to
			// 120; btw = 960 / 5 = 192 is above 150, so rbw becomes 150 and btw = (1080 - 120 -
			// 300) / 3 = 220, capped to 210. Below 40dp per sixth all three stay equal.
			int bw = editor.getWidth() / 6;
			float pad = 3 * density;
			int rbw = bw;
			int btw = bw;

			if (bw > 40 * density)
			{
				bw =(int)(40 * density+0.5f);
				btw = (editor.getWidth() - bw) / 5;
				rbw = btw;
				if (btw > 50 * density)
				{
					rbw = (int) (50 * density);
					btw = (editor.getWidth() - bw - rbw * 2) / 3;
					if (btw > 70 * density)
					{
						btw =(int)(70 * density);
					}
				}
			}
			// True when the buttons fill more than 63% of the width; at or below 40dp per sixth
			// they add up to about the whole width, so it is true, while a width of 2000 at
			// density 1 gives 40 + 210 + 100 = 350, below 1260, so it is false.
			boolean twoline = bw + btw * 3 + rbw * 2 > editor.getWidth() * 0.63f;
			// Border colour: the settings' white colour for a dark note or black otherwise,
			// blended with the note's resolved colour, or with the base colour when there is no
			// note or the note has flag 1.
			int cl = MenuScrollView.blendColors (clr == 0 ? AppSettings.load(null).whiteColor : 0xff000000,  (AppSettings.currentNote != null && !AppSettings.currentNote.hasFlag(1)) ? AppSettings.currentNote.resolveColor(ThemeColors.baseColor) : ThemeColors.baseColor );
			// Editing outside text mode: the first slot is the selection or record button and the
			// far slot is backspace.
			if ( editor.isEditing(false) && !(ViewModeUtils.isTextMode(host.getCurrentMode())))
			{ 
				int y = (int) (host.getMarginBottom() + vt - 55 * density/2 );
				bgPaint.setColor(clr==0 ? 0xe0333333 : 0xe0f1f1f1);
				
				ThemeColors.borderPaint.setColor(cl);
				if (AppSettings.load(null).rtl)
				{
					// In RTL the first slot is mirrored to the right edge; it is bw wide and as
					// tall as the strip plus 2px, matching drawButton's hit rectangles.
					primaryRect.set(editor.getWidth() + (int) (vl - bw), (int) (y - 55 * density/2), editor.getWidth() + (int) (vl),(int)(y+55*density/2+2));
				}
				else
				{
					primaryRect.set((int) (vl), (int) (y - 55 * density/2), (int) (bw + vl),(int)(y+55*density/2+2));
				}

				float x = primaryRect.centerX();

				// In mode 5 the selection is read from the table's edit box, and otherwise from
				// the host's editor.
				if (((host.getCurrentMode() == 5 ? host.getEditor().tableEditor.editBox : host.getEditor()).hasSelection()))
				{ 
					float w = bw / 2 - pad;
					selectionRect.set(x - w, y - 17*density, w + x, y + 17*density);
					Drawable icon;
					// Mode 5 offers handwriting and mode 4 the keyboard; a release on the slot
					// opens the matching input.
					if (!ViewModeUtils.isKeyboardMode(host.getCurrentMode()) && (host.getCurrentMode() != 5 || !ViewModeUtils.isTextMode(host.getPreviousMode()) && (host.getPreviousMode() != 3 || AppSettings.load(null).tableHandwrite)))
					{
						mode = 5;
						icon = (AppSettings.currentNote != null && AppSettings.currentNote.isDark() ? this.editIconBlack : this.editIconWhite);
					}
					else
					{
						mode = 4;	
						icon = (AppSettings.currentNote != null && AppSettings.currentNote.isDark() ? this.keyboardIconBlack : this.keyboardIconWhite);
					}
					canvas.drawRoundRect(selectionRect, 3*density,3*density, bgPaint);

					canvas.drawRoundRect(selectionRect, 3*density,3*density,ThemeColors.borderPaint);

					icon.setBounds((int)(x - 16*density/2),(int)(y-16*density/2),(int)(x+16*density/2),(int)(y+16*density/2));
					icon.draw(canvas);
					
				}
				else
				{
					// Without a selection the slot becomes the record button, and a press on it
					// starts markerHandler instead of showing a popup.
					mode = 6;
					
					// The ring turns red when the current mode is 3, or when it is 4 or 5 after
					// mode 3; otherwise it is white on a dark note and black on a light one.
					circlePaint.setColor((host.getCurrentMode() != 3 && (host.getCurrentMode() != 4 && host.getCurrentMode() != 5 || host.getPreviousMode() != 3)) ? 
					(clr == 0 ? 0xffffffff : 0xff000000) : 0xffff0000);
					circlePaint.setStrokeWidth(Math.max(density/2, 1));
					drawRecordIndicator(host, canvas, clr == 0, x, y );
				}

				y = (int) (host.getMarginBottom() + vt - 55 * density/2);
				bgPaint.setColor(clr==0 ? 0xe0333333 : 0xe0f1f1f1);

				// Backspace goes in the far slot, btw wide: at the right edge, or at the left edge
				// in RTL; it is index 4, so handleTouch tests buttonRects[4].
				x = (AppSettings.load(null).rtl)  ? vl : editor.getWidth() + vl;

				if (AppSettings.load(null).rtl)
				{
					drawButton( canvas,4, x + 0.5f * btw, y, (int) (x ), (int) (btw + x),clr, pad);
				}
				else
				{
					drawButton( canvas,4, x - 0.5f * btw, y, (int) (x - btw), (int) (x),clr, pad);
				}

				// In mode 6 the first slot is not shaded, because that press drives markerHandler;
				// otherwise pressedIndex 1 shades primaryRect and 5 shades the backspace slot.
				if (pressed)
				{
					if (pressedIndex == 1)
					{
						if (mode != 6)
						{
							canvas.drawRect(primaryRect, pressPaint);
						}
					}
					else
						if (pressedIndex == 5)
						{
							canvas.drawRect(buttonRects[pressedIndex - 1], pressPaint);
						}
				}
				
			}
			else
			{
				// Handwriting layout: the record ring at bw, the settings or edit button at rbw,
				// then space, newline and backspace at btw each.
				if (host.getCurrentMode() == 2 && AppSettings.load(null).handwriteMode != 4)
				{
					mode = 1;
					
					int y = (int) (host.getMarginBottom() + vt - 55 * density/2);
					ThemeColors.borderPaint.setColor(cl);
					float x = 0;
					
					if (AppSettings.load(null).rtl)
					{
						x = editor.getWidth() + vl;
					}
					else
					{
						x = vl;
					}

					if (AppSettings.load(null).rtl)
					{
						bgPaint.setColor(-R.anim.a_left_to_right);
						drawButton( canvas,0, x - 0.5f * bw, y, (int) (x - bw), (int) (x),clr, pad);
						x = x - bw;
						
						// With handwriteMode 0 the colour is reset only after slot 1, so that slot
						// keeps the first slot's background; otherwise it is reset before slot 1.
						if (AppSettings.load((Context) host).handwriteMode != 0)
						{
							bgPaint.setColor(clr==0 ? 0xe0333333 : 0xe0f1f1f1);
						}
						drawButton( canvas,1, x - 0.5f * rbw, y, (int) (x - rbw), (int) (x),clr, pad);
						x = x - rbw;
						if (AppSettings.load((Context) host).handwriteMode == 0)
						{
							bgPaint.setColor(clr==0 ? 0xe0333333 : 0xe0f1f1f1);
						}
					}
					else
					{
						bgPaint.setColor(-R.anim.a_left_to_right);
						drawButton( canvas,0, x + 0.5f * bw, y, (int) (x ), (int) (bw + x),clr, pad);
						x = x + bw;
						
						if (AppSettings.load((Context) host).handwriteMode != 0)
						{
							bgPaint.setColor(clr==0 ? 0xe0333333 : 0xe0f1f1f1);
						}
						drawButton( canvas,1, x + 0.5f * rbw, y, (int) (x ), (int) (rbw + x),clr, pad);
						x = x + rbw;
						if (AppSettings.load((Context) host).handwriteMode == 0)
						{
							bgPaint.setColor(clr==0 ? 0xe0333333 : 0xe0f1f1f1);
						}
					}

					// Slots 4, 3 and 2 are placed inward from the far edge, so backspace is
					// outermost and a gap may stay between slot 1 and slot 2.
					if (twoline)
					{

						float start = (AppSettings.load(null).rtl) ? vl : editor.getWidth() + vl;

						for (int i = 4; i >= 2; i--)
						{
							if (AppSettings.load(null).rtl)
							{

								drawButton( canvas,i, start + 0.5f * btw, y, (int) (start), (int) (btw + start),clr, pad);
								start = btw + start;
							}
							else
							{
								drawButton( canvas,i, start - 0.5f * btw, y, (int) (start - btw), (int) (start),clr, pad);
								start = start - btw;
							}
						}
					}
					else
					{
						// Slots 2, 3 and 4 follow directly after slot 1 in reading order.
						for (int i = 2; i <= 4; i++)
						{
							if (AppSettings.load(null).rtl)
							{
								drawButton( canvas,i, x - 0.5f * btw, y, (int) (x - btw), (int) (x),clr, pad);
								x = x - btw;
							}
							else
							{
								drawButton( canvas,i, x + 0.5f * btw, y, (int) (x ), (int) (btw + x),clr, pad);
								x = btw + x;
							}
						}
					}

					// Slot 1 is not shaded here, because its press drives markerHandler.
					if (pressed && (pressedIndex > 1 && pressedIndex <= 5))
					{
						canvas.drawRect(buttonRects[pressedIndex - 1], pressPaint);
					}
					
				}
				else
				{
					int y = (int) (host.getMarginBottom() + vt - 55 * density/2 );
					// Idle layout: only the record button in the first slot, with the same red
					// rule as mode 6.
					mode = 3;
					
					ThemeColors.borderPaint.setColor(cl);

					circlePaint.setColor( (host.getCurrentMode() != 3 && (host.getCurrentMode() != 4 && host.getCurrentMode() != 5 || host.getPreviousMode() != 3)) ? 
						(clr == 0 ? 0xffffffff : 0xff000000) : 0xffff0000);
					circlePaint.setStrokeWidth(Math.max(density/2, 1));
					if (AppSettings.load(null).rtl)
					{
						primaryRect.set((int) (vl - bw) + editor.getWidth(), (int) (y - 55 * density/2), (int) (vl) + editor.getWidth(), (int) (y + 55 * density/2 + 2));
					}
					else
					{
						primaryRect.set((int) (vl), (int) (y - 55 * density/2), (int) (bw + vl), (int) (y + 55 * density/2 + 2));
					}
					drawRecordIndicator(host, canvas, clr == 0, primaryRect.centerX(), y );
					if (pressed && pressedIndex == 1)
					canvas.drawRect(primaryRect, pressPaint);
				}
				
			}
		}
	}
	
	/**
	 * Returns whether the event was consumed by the strip; it must follow a draw, because mode and
	 * every rectangle it tests come from the last draw.
	 */
	public final boolean handleTouch(MotionEvent event)
	{
		boolean result = false;
		int action = event.getAction();

		// With no strip, a new ACTION_DOWN is never taken, but a press that began under an earlier
		// layout is still ended here on release or cancel.
		if (mode == 0  )
		{
			if (action != MotionEvent.ACTION_DOWN)
			{
				if (pressed && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
				{

					handler.removeMessages(2);
					pressed = false;
					editor.markerHandler.clear();
					result = true;
				}
				else
				{
					result = pressed;
				}
			}
			return result;
		}
		
		// Event coordinates are moved into the same zoomed and scrolled space that draw stored its
		// rectangles in.
		float vl = editor.getScrollX() * editor.zoom;
		float vt = editor.getScrollY() * editor.zoom;
		result = true;
		float x =  event.getX()  + vl;
		float y =  event.getY()  + vt;

		// The FiiNote idle and editing layouts share one handler: primaryRect is pressedIndex 1
		// and backspace, which exists only in modes 4 to 6, is 5.
		if (mode == 3 || mode == 6 || mode == 4 || mode == 5)
		{
			if (action == MotionEvent.ACTION_DOWN)
			{
				// Each ACTION_DOWN forgets the previous slot first, so a miss leaves pressedIndex
				// 0 and returns false.
				pressedIndex = 0;
				if (mode == 3 || mode == 6)
				editor.markerHandler.clear();
				// In modes 3 and 6 markerHandler follows the press; in modes 4 and 5 a label names
				// the input that the release will open.
				if (primaryRect.contains((int)x,(int) y))
				{
					if (mode == 3 || mode == 6)
					{
						editor.markerHandler.start();
					}
					else
					{
						editor.popup.show(AppSettings.currentNote != null && AppSettings.currentNote.isDark());
						// The label is anchored at the slot's top centre; vt is reduced by the
						// host's top position in the window.
						editor.popup.show(editor, mode == 4 ? ((Context) host).getString(R.string.keyboard) : ((Context) host).getString(R.string.handwrite), primaryRect.centerX(), primaryRect.top, vl, vt - AppSettings.getLocationInWindow(host)[1]);
						editor.superInvalidate( (int) (primaryRect.left-vl+editor.getScrollX()), (int) (primaryRect.top-vt+editor.getScrollY()), (int) (primaryRect.right-vl+editor.getScrollX()+0.5f), (int) (primaryRect.bottom-vt+editor.getScrollY()+0.5f) );
					}

					pressed = true;
					longPressed = false;
					pressedIndex = 1;
					host.getTopMenu().hide();
					// The down event is also passed to touchController, and the slide-off path
					// below reads that controller's result.
					editor.touchController.dispatch(event, false);
				}
				else
				if ((mode == 6 || mode == 4 || mode == 5) && (buttonRects[4].contains((int) x, (int) y)))
				{
					// The BACKSPACE label is left out only while the top menu is suppressed with a
					// duration of 2200; the press itself is still taken.
					if( !host.getTopMenu().isSuppressed() || host.getTopMenu().duration != 2200 )
					{
					editor.popup.show(AppSettings.currentNote != null && AppSettings.currentNote.isDark());
					editor.popup.show(editor, "BACKSPACE", buttonRects[4].centerX(), buttonRects[4].top, vl, vt - AppSettings.getLocationInWindow(host)[1]);
					}
					pressed = true;
					longPressed = false;
					pressedIndex = 5;
					editor.superInvalidate( (int) (buttonRects[4].left-vl+editor.getScrollX()), (int) (buttonRects[4].top-vt+editor.getScrollY()), (int) (buttonRects[4].right-vl+editor.getScrollX()+0.5f), (int) (buttonRects[4].bottom-vt+editor.getScrollY()+0.5f));
					
					editor.touchController.dispatch(event, false);
				}
				else
				{
					result = false;
				}
				return result;
			} 
			if (pressed)
			{
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				{
					// An active touchController gets a full redraw, since the press may have
					// started something outside the slot.
					if ( editor.touchController.isActive() )
					{
						editor.invalidate();
					}
					
					handler.removeMessages(2);
					pressed = false;
					if (pressedIndex == 1)
					{
						editor.popup.dismiss();
						if (!longPressed)
						{
							if (mode == 3 || mode == 6)
							{
								// When markerHandler reports the end, the method returns at once,
								// skipping showTopBar and the clear below.
								if (editor.markerHandler.isAtEnd()) return result;
								showTopBar();
							}
							else
							{
								// Modes 4 and 5 open an input: in table mode 5 the soft keyboard
								// for the edit box unless the previous mode was 2, or 3 with table
								// handwriting on, in which case inputHandler opens.
								if (host.getCurrentMode() == 5)
								{
									if ((host.getPreviousMode() != 2 && (host.getPreviousMode() != 3 || !AppSettings.load(null).tableHandwrite)))
									{
										host.getEditor().tableEditor.editBox.requestFocus();
										((FiiNoteBase) host).inputMethodManager.toggleSoftInputFromWindow(host.getEditor().tableEditor.editBox.getApplicationWindowToken(), 0, 0);
									}
									else
									{
										host.getEditor().inputHandler.open();
									}

								}
								else
								if (ViewModeUtils.isTextMode(host.getCurrentMode()))
								{
									// Text modes give focus to the editor and toggle the soft
									// input for its window.
									host.getEditor().requestFocus();
									((FiiNoteBase) host).inputMethodManager.toggleSoftInputFromWindow(host.getEditor().getApplicationWindowToken(), 0, 0);
								}
								else
								if (host.getCurrentMode() == 7)
								{
									host.getEditor().calcPanel.show();
								}
								else if (host.getCurrentMode() == 2)
								{
									host.getEditor().inputHandler.open();
								}
								// The slot is redrawn so that its shading from the press goes
								// away.
								editor.superInvalidate( (int) (primaryRect.left-vl+editor.getScrollX()), (int) (primaryRect.top-vt+editor.getScrollY()), (int) (primaryRect.right-vl+editor.getScrollX()+0.5f), (int) (primaryRect.bottom-vt+editor.getScrollY()+0.5f) );
							}
						}
						editor.markerHandler.clear();
						
					}
					else
						if (pressedIndex == 5)
					{
						editor.popup.dismiss();
						editor.superInvalidate( (int) (buttonRects[4].left-vl+editor.getScrollX()), (int) (buttonRects[4].top-vt+editor.getScrollY()), (int) (buttonRects[4].right-vl+editor.getScrollX()+0.5f), (int) (buttonRects[4].bottom-vt+editor.getScrollY()+0.5f));
						if (!longPressed)
						{
							// pending is cleared first so that only this call to deleteChars can
							// set it before insertSpanText reads it. The top menu is suppressed
							// only for the duration of the delete.
							host.getKeyHandler().pending = null;
							host.getTopMenu().suppressed = true;
							editor.cursorHelper.deleteChars(1);
							host.getTopMenu().suppressed = false;
							host.refreshToolbar();
							if (editor.insertSpanText(host.getKeyHandler().pending, !AppSettings.load(null).rtl))
								editor.popup.hide();
						}
					}
					return result;

				}
				else
				if (action == MotionEvent.ACTION_MOVE)
				{
					// A slide off the pressed slot ends the press unless markerHandler can still
					// extend it.
					if ((pressedIndex == 1 && !primaryRect.contains((int)x,(int) y)) || (pressedIndex == 5 && !buttonRects[4].contains((int) x, (int) y)))
					{
						handler.removeMessages(2);
						// When touchController takes the move, the press is dropped as well.
						if ( editor.touchController.dispatch(event, false) )
						pressed = false;
						// While the press survives in modes 3 and 6 and markerHandler can extend,
						// the marker keeps the gesture and nothing is reset.
						if (pressed && (mode == 3 || mode == 6) && pressedIndex == 1 && editor.markerHandler.canExtend())
						{
							return result;
						}
						if (mode == 3 || mode == 6)
						{
							editor.markerHandler.clear();
						}
						if (pressedIndex == 1)
						{
							if (mode != 3 && mode != 6)
							{
								
								editor.superInvalidate( (int) (primaryRect.left-vl+editor.getScrollX()), (int) (primaryRect.top-vt+editor.getScrollY()), (int) (primaryRect.right-vl+editor.getScrollX()+0.5f), (int) (primaryRect.bottom-vt+editor.getScrollY()+0.5f) );
							}
						}
						else
						{
							editor.superInvalidate( (int) (buttonRects[4].left-vl+editor.getScrollX()), (int) (buttonRects[4].top-vt+editor.getScrollY()), (int) (buttonRects[4].right-vl+editor.getScrollX()+0.5f), (int) (buttonRects[4].bottom-vt+editor.getScrollY()+0.5f));
						}
						// pressed may still be true here, so the remaining events of the gesture
						// are consumed, but a later release runs nothing because no slot is
						// selected.
						pressedIndex = 0;
						editor.popup.dismiss();
						return result;
					}
					else if (pressedIndex == 1 && (mode == 3 || mode == 6)  )
					{
						editor.markerHandler.move();
					}

				}
				
			}
			result = pressed;
			return result;
		}
		// Layouts for other hosts: pressedIndex 1 to 6 matches mainButtonRects 0 to 5 as drawn by
		// the same layout.
		if (!(host instanceof FiiNote))
		{
			
			if (mode == 7)
			{
				if (action == MotionEvent.ACTION_DOWN)
				{
					pressedIndex = 0;
					// The first slot that contains the point wins; a miss leaves pressedIndex 0.
					for (int i = 0; i < 6; i++)
					{
						if (mainButtonRects[i].contains((int) x,(int) y))
						{
							pressed = true;
							longPressed = false;
							pressedIndex = i + 1;
							editor.superInvalidate( (int) (mainButtonRects[i].left-vl+editor.getScrollX()), (int) (mainButtonRects[i].top-vt+editor.getScrollY()), (int) (mainButtonRects[i].right-vl+editor.getScrollX()+0.5f), (int) (mainButtonRects[i].bottom-vt+editor.getScrollY()+0.5f));
							return result;
						}
					}
				}

				if (pressed)
				{
					if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
					{
						handler.removeMessages(2);
						pressed = false;
						if (pressedIndex > 0)
						{
							editor.popup.dismiss();
							editor.superInvalidate( (int) (mainButtonRects[pressedIndex - 1].left-vl+editor.getScrollX()), (int) (mainButtonRects[pressedIndex - 1].top-vt+editor.getScrollY()), (int) (mainButtonRects[pressedIndex - 1].right-vl+editor.getScrollX()+0.5f), (int) (mainButtonRects[pressedIndex - 1].bottom-vt+editor.getScrollY()+0.5f));
							// The actions follow the icons draw placed in layout 7: nav, undo,
							// redo, status, eraser and the wide button.
							if (!longPressed)
							{
								if (pressedIndex == 1)
								{
									if (host instanceof FiiKeyboard)
									{
										host.handleKey(2, true);
										((ImeHost) host).getInputController().show();
									}
									else
									{
										host.handleKey(1, true);
										((ImeHost) host).getInputController().show();
									}
								}
								else
									if (pressedIndex == 2)
								{
									host.getKeyHandler().undo();
								}
								else
									if (pressedIndex == 3)
								{
									host.getKeyHandler().redo();
								}
								else
									if (pressedIndex == 4)
								{
									// ImeHost mode 0 is the case in which draw badged slot 3, so
									// the colour dialog opens, positioned at the slot's left edge
									// in view coordinates.
									if (((ImeHost) host).getMode() == 0)
									{
										host.getColorDialog().select(null, mainButtonRects[pressedIndex - 1].left - vl);
									}
									else
									{
										((ImeHost) host).setCandidateIndex(0);
										host.getEditor().invalidate();
									}
								}
								else
									if (pressedIndex == 5)
								{
									((ImeHost) host).setCandidateIndex(sizeLevel);
									// The popup's x is the slot's left edge minus the zoomed
									// scroll, in view coordinates.
									float x2 = mainButtonRects[pressedIndex - 1].left - (vl);
									ViewGroup viewgroup = (ViewGroup) ViewInflater.inflate((Context) host, R.layout.eraser_popup_menu_layout);
									// The eraser layout is reused with the knife item hidden.
									ViewUtils.setVisible(viewgroup.findViewById(R.id.e_knife), false);
									PopupWindow pw = new FiiPopupWindow(viewgroup, (int) (60 * density), ViewGroup.LayoutParams.WRAP_CONTENT, true);
									pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
									pw.setOutsideTouchable(true);
									pw.setBackgroundDrawable(((Context) host).getResources().getDrawable(R.drawable.list_menu_bk));
									// The same listener serves every clickable child and is given
									// the popup window.
									FontSizeClickListener listener = new FontSizeClickListener(this,pw);
									int count = viewgroup.getChildCount();
									for (int i = 0; i < count; i++)
									{
										View child = viewgroup.getChildAt(i);
										if (child.isClickable())
										{
											child.setOnClickListener(listener);
										}
									}
									// ImeHost mode 5 marks the small item and 40 the big item; any
									// other value marks the middle item.
									if (((ImeHost) host).getMode() == 5)
									{
										viewgroup.findViewById(R.id.e_small).setSelected(true);
									}
									else
										if (((ImeHost) host).getMode() == 40)
									{
										viewgroup.findViewById(R.id.e_big).setSelected(true);
									}
									else
									{
										viewgroup.findViewById(R.id.e_middle).setSelected(true);
									}
									pw.showAtLocation((View) editor.getParent(), Gravity.BOTTOM|Gravity.LEFT, (int) x2, 0);

									host.getEditor().invalidate();

								}
								else
								if (pressedIndex == 6)
								{
									// With an add menu the paper menu opens and the method
									// returns; otherwise the keyboard is hidden.
									if (AppSettings.currentNote != null && AppSettings.currentNote.hasAddMenu())
									{
										
										showPaperMenu();
										return result;
									}
									else
									{
										((ImeHost) host).hideKeyboard();
									}
								}
							}
						}
						return result;
					}
					else
					{
						// Leaving the pressed slot cancels the repeat, clears the shading and the
						// popup, and leaves the gesture consumed.
						if (pressedIndex > 0 && !mainButtonRects[pressedIndex - 1].contains((int) x, (int) y))
						{
							handler.removeMessages(2);
							editor.superInvalidate( (int) (mainButtonRects[pressedIndex - 1].left-vl+editor.getScrollX()), (int) (mainButtonRects[pressedIndex - 1].top-vt+editor.getScrollY()), (int) (mainButtonRects[pressedIndex - 1].right-vl+editor.getScrollX()+0.5f), (int) (mainButtonRects[pressedIndex - 1].bottom-vt+editor.getScrollY()+0.5f));
							pressedIndex = 0;
							editor.popup.dismiss();
							return result;
						}
					}
				} 
				result = pressed;
			}
			else
			if (mode == 8)
			{
				// Editing layout 8: the slots are input, clipboard, colour, style, delete and the
				// wide button.
				if (action == MotionEvent.ACTION_DOWN)
				{
					pressedIndex = 0;
					for (int i = 0; i < 6; i++)
					{
						if (mainButtonRects[i].contains((int) x,(int) y))
						{

							pressed = true;
							longPressed = false;
							pressedIndex = i + 1;
							editor.superInvalidate( (int) (mainButtonRects[i].left-vl+editor.getScrollX()), (int) (mainButtonRects[i].top-vt+editor.getScrollY()), (int) (mainButtonRects[i].right-vl+editor.getScrollX()+0.5f), (int) (mainButtonRects[i].bottom-vt+editor.getScrollY()+0.5f));
							return result;
						}
					}
				}
				if (pressed)
				{
					if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
					{
						handler.removeMessages(2);
						pressed = false;
						if (pressedIndex > 0)
						{
							editor.popup.dismiss();
							editor.superInvalidate( (int) (mainButtonRects[pressedIndex - 1].left-vl+editor.getScrollX()), (int) (mainButtonRects[pressedIndex - 1].top-vt+editor.getScrollY()), (int) (mainButtonRects[pressedIndex - 1].right-vl+editor.getScrollX()+0.5f), (int) (mainButtonRects[pressedIndex - 1].bottom-vt+editor.getScrollY()+0.5f));
							if (!longPressed)
							{
								if (pressedIndex == 1)
								{
									if (host instanceof FiiKeyboard)
									{
										host.handleKey(3, true);
									}
									else
									{

										((ImeHost) host).getInputController().show();
									}
								}	 
								else
									if (pressedIndex == 2)
								{
									// The clipboard menu lists copy, cut and paste in that order,
									// and ToggleItemListener handles the picked row.
									float x2 = mainButtonRects[pressedIndex - 1].left - (vl);
									CharSequence[] str = new CharSequence[]{((Context) host).getString(android.R.string.copy), ((Context) host).getString(android.R.string.cut), ((Context) host).getString(android.R.string.paste)};

									ToggleItemListener listener = new ToggleItemListener(this);

									SelectableArrayAdapter<CharSequence> adapter = new SelectableArrayAdapter<CharSequence>((Context) host, R.layout.popup_menu_list_item2, R.id.list_item_tv, str);

									DropdownMenu dm = new DropdownMenu((Context) host, adapter, -1, (int) (130.0F * density));
									dm.listener = listener;

									dm.popupWindow.showAtLocation((View) editor.getParent(), Gravity.BOTTOM|Gravity.LEFT, (int) x2, 0);

								}
								else
									if (pressedIndex == 3)
								{
									// The colour dialog opens at the slot's left edge in view
									// coordinates; layout 1 calls it with false instead of true.
									host.getColorDialog().show(null, mainButtonRects[pressedIndex - 1].left - vl, true);
								}
								else
									if (pressedIndex == 4)
								{
									float x2 = mainButtonRects[pressedIndex - 1].left - (vl);
									ViewGroup viewgroup =  (ViewGroup) ViewInflater.inflate((Context) host, R.layout.b_style_popup);
									
									PopupWindow pw = new FiiPopupWindow(viewgroup, (int) (60 * density), ViewGroup.LayoutParams.WRAP_CONTENT, true);
									pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
									pw.setOutsideTouchable(true);
									pw.setBackgroundDrawable(((Context) host).getResources().getDrawable(R.drawable.list_menu_bk));
									StyleClickListener listener = new StyleClickListener(this, pw);
									int count = viewgroup.getChildCount();
									for (int i = 0; i < count; i++)
									{
										View child = viewgroup.getChildAt(i);
										if (child.isClickable())
										{
											child.setOnClickListener(listener);
										}
									}
									pw.showAtLocation((View) editor.getParent(), Gravity.BOTTOM|Gravity.LEFT, (int) x2, 0);
								}
								else
									if (pressedIndex == 5)
								{
									editor.cursorHelper.deleteChars(1);
								}
								else
									if (pressedIndex == 6)
								{

									// Keyboard hosts hide the editor popup, show the keyboard and
									// post KeyboardDismissTask 50ms later on the root view; other
									// hosts open the paper menu.
									if (AppSettings.currentNote != null && AppSettings.currentNote.hasAddMenu())
									{
										if (host instanceof FiiKeyboard)
										{
											host.getEditor().popup.hide();
											((FiiKeyboard) host).showKeyboard();
											((FiiKeyboard) host).rootView.postDelayed(new KeyboardDismissTask(this), 50);
										}
										else
										{
											
											showPaperMenu();
										}
										return result;
									}
									else
									{
										((ImeHost) host).hideKeyboard();
									}
								}
							}
						}
						return result;
					}	else
					{
						if (pressedIndex > 0 && !mainButtonRects[pressedIndex - 1].contains((int) x, (int) y))
						{
							handler.removeMessages(2);
							editor.superInvalidate( (int) (mainButtonRects[pressedIndex - 1].left-vl+editor.getScrollX()), (int) (mainButtonRects[pressedIndex - 1].top-vt+editor.getScrollY()), (int) (mainButtonRects[pressedIndex - 1].right-vl+editor.getScrollX()+0.5f), (int) (mainButtonRects[pressedIndex - 1].bottom-vt+editor.getScrollY()+0.5f));
							pressedIndex = 0;
							editor.popup.dismiss();
							return result;
						}
					}

				}
				result = pressed;

			}
			else
			if (mode == 1 && host instanceof FiiKeyboard)
			{
				// Keyboard hosts in layout 1: slot 2 is the colour dot, 3 space, 4 newline and 5
				// backspace, as draw placed them.
				if (action == MotionEvent.ACTION_DOWN)
				{
					pressedIndex = 0;
					for (int i = 0; i < 6; i++)
					{
						if (mainButtonRects[i].contains((int) x,(int) y))
						{
							pressed = true;
							longPressed = false;
							pressedIndex = i + 1;
							editor.superInvalidate( (int) (mainButtonRects[i].left-vl+editor.getScrollX()), (int) (mainButtonRects[i].top-vt+editor.getScrollY()), (int) (mainButtonRects[i].right-vl+editor.getScrollX()+0.5f), (int) (mainButtonRects[i].bottom-vt+editor.getScrollY()+0.5f));
							// space, newline and backspace repeat while held
							if (pressedIndex >= 3 && pressedIndex <= 5)
							{
								handler.sendMessageDelayed(handler.obtainMessage(2), (pressedIndex == 3 || pressedIndex == 5) ? 400 : 520);
							}
							return result;
						}
					}
				}
				if (pressed)
				{
					if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
					{
						handler.removeMessages(2);
						pressed = false;
						if (pressedIndex > 0)
						{
							editor.popup.dismiss();
							editor.superInvalidate( (int) (mainButtonRects[pressedIndex - 1].left-vl+editor.getScrollX()), (int) (mainButtonRects[pressedIndex - 1].top-vt+editor.getScrollY()), (int) (mainButtonRects[pressedIndex - 1].right-vl+editor.getScrollX()+0.5f), (int) (mainButtonRects[pressedIndex - 1].bottom-vt+editor.getScrollY()+0.5f));
							if (!longPressed)
							{
								// A release runs the key once; when the repeat has already fired,
								// longPressed is set and the release adds nothing.
								if (pressedIndex == 1)
								{
									host.handleKey(3, true);
								}
								else
									if (pressedIndex == 3)
								{
									editor.cursorHelper.insertText(" ", false, true);
								}
								else
									if (pressedIndex == 5)
								{
									editor.cursorHelper.deleteChars(1);
								}
								else
									if (pressedIndex == 4)
								{
									editor.cursorHelper.insertText("\n", false, true);
								}
								else
									if (pressedIndex == 2)
								{
									// Opens the colour dialog at the dot's slot, with false as the
									// last argument.
									host.getColorDialog().show(null, mainButtonRects[pressedIndex - 1].left - vl, false);
								}
								else
									if (pressedIndex == 6)
								{
									// Same add-menu split as layout 8, but with
									// DelayedKeyboardTask posted after 50ms.
									if (AppSettings.currentNote != null && AppSettings.currentNote.hasAddMenu())
									{
										host.getEditor().popup.hide();
										((FiiKeyboard) host).showKeyboard();
										((FiiKeyboard) host).rootView.postDelayed(new DelayedKeyboardTask(this), 50);
										return result;
									}
									else
									{
										((ImeHost) host).hideKeyboard();
									}
								}
							}
						}
						return result;
					}
					else
					{
						if (pressedIndex > 0 && !mainButtonRects[pressedIndex - 1].contains((int) x, (int) y))
						{
							handler.removeMessages(2);
							editor.superInvalidate( (int) (mainButtonRects[pressedIndex - 1].left-vl+editor.getScrollX()), (int) (mainButtonRects[pressedIndex - 1].top-vt+editor.getScrollY()), (int) (mainButtonRects[pressedIndex - 1].right-vl+editor.getScrollX()+0.5f), (int) (mainButtonRects[pressedIndex - 1].bottom-vt+editor.getScrollY()+0.5f));
							pressedIndex = 0;
							editor.popup.dismiss();
							return result;
						}
					}
				}
				result = pressed;
			}
			else
			if (mode == 1)
			{
				if (action == MotionEvent.ACTION_DOWN)
				{
					pressedIndex = 0;
					for (int i = 0; i < 6; i++)
					{
						// Only entries 0, 1 and 5 are tested, because draw stopped after slot 1
						// for these hosts and entries 2 to 4 may keep bounds from an earlier
						// frame.
						if (!( i >= 2 && i != 5)
						&& mainButtonRects[i].contains((int) x,(int)  y))
						{
							pressed = true;
							longPressed = false;
							pressedIndex = i + 1;
							editor.superInvalidate( (int) (mainButtonRects[i].left-vl+editor.getScrollX()), (int) (mainButtonRects[i].top-vt+editor.getScrollY()), (int) (mainButtonRects[i].right-vl+editor.getScrollX()+0.5f), (int) (mainButtonRects[i].bottom-vt+editor.getScrollY()+0.5f));
							return result;
						}
					}
				}
				if (pressed)
				{
					if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
					{
						handler.removeMessages(2);
						pressed = false;
						if (pressedIndex > 0)
						{
							editor.popup.dismiss();
							editor.superInvalidate( (int) (mainButtonRects[pressedIndex - 1].left-vl+editor.getScrollX()), (int) (mainButtonRects[pressedIndex - 1].top-vt+editor.getScrollY()), (int) (mainButtonRects[pressedIndex - 1].right-vl+editor.getScrollX()+0.5f), (int) (mainButtonRects[pressedIndex - 1].bottom-vt+editor.getScrollY()+0.5f));

							if (!longPressed)
							{

								// Slot 1 hides the input controller, slot 2 sends key 3 and the
								// wide slot opens the paper menu or hides the keyboard.
								if (pressedIndex == 1)
								{
									((ImeHost) host).getInputController().hide();
								}
								else
									if (pressedIndex == 2)
								{
									host.handleKey(3, true);
								}
								else
									if (pressedIndex == 6)
								{
									if (AppSettings.currentNote != null && AppSettings.currentNote.hasAddMenu())
									{
										
										showPaperMenu();
										return result;
									}
									else
									{
										((ImeHost) host).hideKeyboard();
									}
								}
							}
						}
						return result;
					}
					else
					{
						if (pressedIndex > 0 && !mainButtonRects[pressedIndex - 1].contains((int) x,(int)  y))
						{
							handler.removeMessages(2);
							editor.superInvalidate( (int) (mainButtonRects[pressedIndex - 1].left-vl+editor.getScrollX()), (int) (mainButtonRects[pressedIndex - 1].top-vt+editor.getScrollY()), (int) (mainButtonRects[pressedIndex - 1].right-vl+editor.getScrollX()+0.5f), (int) (mainButtonRects[pressedIndex - 1].bottom-vt+editor.getScrollY()+0.5f));
							pressedIndex = 0;
							editor.popup.dismiss();
							return result;
						}
					}

				}

				result = pressed;

			}
			else
			{
				result = pressed;
			}
			return result;
		 
		}
		// FiiNote

		if (host.getCurrentMode() == 2 && AppSettings.load(null).handwriteMode != 4 && !editor.inputHandler.isActive())
		{
			// FiiNote handwriting layout; slot 1 drives markerHandler and slots 2 to 5 use
			// buttonRects entries 1 to 4.
			if (action == MotionEvent.ACTION_DOWN)
			{
				pressedIndex = 0;
				editor.markerHandler.clear();
				for (int i = 0; i < 5; i++)
				{
					if (buttonRects[i].contains((int) x,(int) y))
					{
						// labels is set for FiiNote hosts, and a null entry means no popup; the
						// BACKSPACE label is skipped under the same suppressed-menu test as in the
						// editing layouts.
						if (labels[i] != null && !(i == 4 && host.getTopMenu().isSuppressed() && host.getTopMenu().duration == 2200))
						{
							editor.popup.show(AppSettings.currentNote != null && AppSettings.currentNote.isDark());
							editor.popup.show(editor, labels[i], buttonRects[i].centerX(), buttonRects[i].top, vl, vt - AppSettings.getLocationInWindow(host)[1]);
						}

						pressed = true;
						longPressed = false;
						pressedIndex = i + 1;
						// Slot 1 starts the marker and is not shaded; the other slots are redrawn
						// to show their shading.
						if (i == 0)
						{
							editor.markerHandler.start();
						}
						else
						editor.superInvalidate( (int) (buttonRects[i].left-vl+editor.getScrollX()), (int) (buttonRects[i].top-vt+editor.getScrollY()), (int) (buttonRects[i].right-vl+editor.getScrollX()+0.5f), (int) (buttonRects[i].bottom-vt+editor.getScrollY()+0.5f));

						// Slot 2 is also scheduled with the 520ms delay, together with newline;
						// space and backspace wait 400ms.
						if (pressedIndex >= 2)
						{
							handler.sendMessageDelayed(handler.obtainMessage(2), (pressedIndex == 3 || pressedIndex == 5) ? 400 : 520);
						}
						
						return result;
					}
				}
			}

			if (pressed)
			{
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				{
					handler.removeMessages(2);
					pressed = false;
					if (pressedIndex > 0)
					{
						editor.popup.dismiss();
						if (!longPressed)
						{
							if (pressedIndex == 1)
							{
								// At the marker's end the method returns before showTopBar and
								// before the clear below.
								if (editor.markerHandler.isAtEnd()) return result;
								showTopBar();
							}
							else
							{
								editor.superInvalidate( (int) (buttonRects[pressedIndex - 1].left-vl+editor.getScrollX()), (int) (buttonRects[pressedIndex - 1].top-vt+editor.getScrollY()), (int) (buttonRects[pressedIndex - 1].right-vl+editor.getScrollX()+0.5f), (int) (buttonRects[pressedIndex - 1].bottom-vt+editor.getScrollY()+0.5f));
								
								if (pressedIndex == 3)
								{
									editor.cursorHelper.insertText(" ", false, true);
								}
								else
								if (pressedIndex == 5)
								{
									// pending is cleared before the delete, so the value read by
									// insertSpanText afterwards can only come from this deleteChars
									// call. suppressed is raised only around the call and lowered
									// right after it, so keep this order.
									host.getKeyHandler().pending = null;
									host.getTopMenu().suppressed = true;
									editor.cursorHelper.deleteChars(1);
									host.getTopMenu().suppressed = false;
									if (editor.insertSpanText( host.getKeyHandler().pending, !AppSettings.load(null).rtl))
										editor.popup.hide();
								}
								else
								if (pressedIndex == 4)
								{
									editor.cursorHelper.insertText("\n", false, true);
								}
								else
								if (pressedIndex == 2)
								{
									// With handwriteMode 0 this slot shows the settings icon from
									// drawButton, and its release opens the nest menu in the page
									// frame; otherwise inputHandler opens.
									if (host instanceof FiiNote && AppSettings.load((Context) host).handwriteMode == 0)
									{
										((FiiNote) host).pageScrollFrame.showLayout(R.layout.nest_menu_write_layout, true, true, null, false);
										new NestMenu((FiiNote) host);
									}
									else
									{

										editor.inputHandler.open();
									}
								}
							}
							
							editor.markerHandler.clear();
							
						}
					}
					return result;
				}
				else
				if (action == MotionEvent.ACTION_MOVE)
				{
					// Leaving a pressed slot cancels the pending repeat first.
					if (pressedIndex > 0 && pressedIndex <= 5 && !buttonRects[pressedIndex - 1].contains((int) x,(int) y))
					{
						handler.removeMessages(2);
						
						if (pressedIndex == 1)
						{
							
							// While markerHandler can extend, the press and the marker are both
							// kept.
							if (editor.markerHandler.canExtend()) return result;
						}
						else
						editor.superInvalidate( (int) (buttonRects[pressedIndex - 1].left-vl+editor.getScrollX()), (int) (buttonRects[pressedIndex - 1].top-vt+editor.getScrollY()), (int) (buttonRects[pressedIndex - 1].right-vl+editor.getScrollX()+0.5f), (int) (buttonRects[pressedIndex - 1].bottom-vt+editor.getScrollY()+0.5f));
						editor.markerHandler.clear();
						pressedIndex = 0;
						editor.popup.dismiss();
						return result;
					}
					else
					if (pressedIndex == 1)
					{
						editor.markerHandler.move();
					}
					return result;
				}
			}
		}
		// Reached when no branch above took the event, for example when the host's current mode no
		// longer matches the layout of the last draw; the result just reports whether a press is
		// still held.
		result = pressed;

		return result;
	}
	
	
	
}
