/*
 * Draws a thin drag handle at the side edge of the editor and turns a horizontal drag on it into
 * scrolling of the side page frame. draw decides visibility from the mode and settings, positions
 * the handle above whichever bottom panel is showing, and leaves its touch rectangle in view
 * coordinates. onTouchEvent reads that rectangle and flag, so touches are refused until draw has
 * run with the handle shown. A press shows the main nested menu, horizontal moves scroll the frame
 * within limits, a long swipe posts SideMenuOpener, a vertical move cancels, and release opens or
 * closes the frame by how far it was pulled. touchX holds Integer.MIN_VALUE whenever no handle
 * drag is in progress.
 */
package com.selrara.fiinote.editor.core;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.input.TouchUtils;
import com.selrara.fiinote.leftmenu.QuickLaunchPanel;

/**
 * Draws the side menu handle on the editor and lets the user drag it to
 * reveal the side menu panel, scrolling the panel along with the finger.
 */
public final class SideMenuHandle {
	final FiiNote note;
	final Editor editor;

	/**
	 * Rewritten by every draw; while false, onTouchEvent resets and lets events pass.
	 */
	private boolean visible;

	private int touchX = Integer.MIN_VALUE;
	/**
	 * Raw X at press, the base for the long-swipe distance.
	 */
	private int downX;
	/**
	 * View Y at press, used to detect a vertical move that cancels the drag.
	 */
	private int downY = Integer.MIN_VALUE;
	/**
	 * Press time in ms; the long swipe needs more than 180 ms to have passed.
	 */
	private long pressTime;

	/**
	 * Set to -1 by reset, which makes later moves ignored.
	 */
	private int pointerId;
	/**
	 * True until the finger moves more than 10 dp sideways; only then can a vertical move cancel.
	 */
	private boolean atRest;

	/**
	 * Touch area 38 dp wide and 58 dp tall, centred on the handle line; view coordinates after
	 * draw.
	 */
	private Rect handleRect = new Rect();

	public boolean locked; // side menu swipe disabled

	private boolean dragConsumed; // gesture already handled, swallow the rest of it

	public SideMenuHandle(FiiNote ctx, Editor editor) {
		this.note = ctx;
		this.editor = editor;
		downY = Integer.MIN_VALUE;
		touchX = Integer.MIN_VALUE;
		atRest = true;
	}

	/**
	 * Shared by the release logic and by SideMenuOpener.
	 */
	void openPage(int duration) {
		note.pageScrollFrame.open(duration);
	}

	/**
	 * Static handle drawing — renders the side menu handle without requiring
	 * a SideMenuHandle instance.
	 */
	public static void drawHandle(Canvas c, int viewWidth, int viewHeight, boolean pressed) {
		// Example with density 2 and view height 1000: 1000 - 110 - 116 = 774; the line spans 28
		// dp centred there.
		float y = viewHeight - (int) (55 * AppSettings.density) + 0 * AppSettings.density - 58 * AppSettings.density;
		ThemeColors.handlePaint.setColor(!pressed ? 0xA0DD4B39 : 0xA03359E5);
		// Left-hand mode puts the line one dp inside the right edge instead of the left.
		int lineX = (int) (AppSettings.load(null).leftHand ? (viewWidth - AppSettings.density) : AppSettings.density);
		c.drawLine(lineX, (int) (y - AppSettings.density * 28 / 2), lineX, (int) (y + AppSettings.density * 28 / 2), ThemeColors.handlePaint);
	}

	public final void draw(Canvas c) {
		visible = false;
		// Unless alwaysShowHandle is set, hidden in modes 3 and 4, in text modes of a FiiNoteBase,
		// and in mode 5 entered from mode 3; always hidden in mode 6, in a trash book, or when
		// locked.
		if ((!AppSettings.load(null).alwaysShowHandle && (note.currentMode == 4 || note.currentMode == 3 || (note instanceof FiiNoteBase && ViewModeUtils.isTextMode(note.currentMode)) || (note.currentMode == 5 && note.previousMode == 3)))
		|| note.currentMode == 6 || (AppSettings.currentBook != null && NoteStorage.isTrashPath(AppSettings.currentBook))
		|| locked /* side menu disabled */)
			return;
		visible = true;
		// Scroll is multiplied by zoom to canvas pixels, and the rectangle is later shifted back
		// by the same amount.
		float scrollX = editor.getScrollX() * editor.zoom;
		float scrollY = editor.getScrollY() * editor.zoom;

		// The handle sits 58 dp above the input panel, the calc panel, or a default 55 dp bar.
		int fingerLock = editor.inputHandler.isShowing() ? editor.inputHandler.getPanelHeight() : editor.calcPanel.isVisible() ? editor.calcPanel.getHeight() : (int) (55 * AppSettings.density);
		float y = note.viewHeight - fingerLock + scrollY + 0 * AppSettings.density - AppSettings.density * 58;
		// With no drag and the frame closed, only the line is drawn; otherwise the same line is
		// drawn and the rectangle may be shaded.
		if (touchX == Integer.MIN_VALUE && !note.pageScrollFrame.isOpen()) {
			ThemeColors.handlePaint.setColor(ThemeColors.backgroundColor == 0xFF000000 ? 0xA0DD4B39 : 0xA03359E5);
			// In left-hand mode note.offsetX serves as the right edge.
			int lineX = (int) (AppSettings.load(null).leftHand ? note.offsetX + scrollX - AppSettings.density : scrollX + AppSettings.density);
			c.drawLine(lineX, (int) (y - AppSettings.density * 28 / 2), lineX, (int) (y + AppSettings.density * 28 / 2), ThemeColors.handlePaint);
			int rectX = (int) (AppSettings.load(null).leftHand ? note.offsetX + scrollX : scrollX);
			if (AppSettings.load(null).leftHand)
				handleRect.set((int) (rectX - AppSettings.density * 38), (int) (y - AppSettings.density * 58 / 2), (int) (rectX), (int) (y + AppSettings.density * 58 / 2));
			else
				handleRect.set((int) (rectX), (int) (y - AppSettings.density * 58 / 2), (int) (rectX + AppSettings.density * 38), (int) (y + AppSettings.density * 58 / 2));
		} else {
			ThemeColors.handlePaint.setColor(ThemeColors.backgroundColor == 0xFF000000 ? 0xA0DD4B39 : 0xA03359E5);
			int lineX = (int) (AppSettings.load(null).leftHand ? note.offsetX + scrollX - AppSettings.density : scrollX + AppSettings.density);
			c.drawLine(lineX, (int) (y - AppSettings.density * 28 / 2), lineX, (int) (y + AppSettings.density * 28 / 2), ThemeColors.handlePaint);
			int rectX = (int) (AppSettings.load(null).leftHand ? note.offsetX + scrollX : scrollX);
			if (AppSettings.load(null).leftHand)
				handleRect.set((int) (rectX - AppSettings.density * 38), (int) (y - AppSettings.density * 58 / 2), (int) (rectX), (int) (y + AppSettings.density * 58 / 2));
			else
				handleRect.set((int) (rectX), (int) (y - AppSettings.density * 58 / 2), (int) (rectX + AppSettings.density * 38), (int) (y + AppSettings.density * 58 / 2));
			// While dragging, the rectangle is always shaded; otherwise only when one of the
			// listed layouts is showing.
			if (touchX <= Integer.MIN_VALUE) {
				// Highlight the handle while one of the nested menu layouts is showing
				int menuId = note.pageScrollFrame.getLayoutId();
				if (menuId == R.layout.nest_menu_write_layout || menuId == R.layout.nest_menu_skin_layout || menuId == R.layout.nest_menu_template_layout || menuId == R.layout.nest_menu_set_layout ||
				menuId == R.layout.nest_menu_set2_layout || menuId == R.layout.nest_menu_layout || menuId == R.layout.nest_menu_launch_set_layout || menuId == R.layout.nest_menu_recent_layout) {
					ThemeColors.highlightPaint.setColor(0x40888888);
					c.drawRect(handleRect, ThemeColors.highlightPaint);
				}
			} else {
				ThemeColors.highlightPaint.setColor(0x40888888);
				c.drawRect(handleRect, ThemeColors.highlightPaint);
			}
		}
		// Convert the handle bounds from canvas to view coordinates
		handleRect.left = (int) (handleRect.left - scrollX);
		handleRect.right = (int) (handleRect.right - scrollX);
		handleRect.top = (int) (handleRect.top - scrollY);
		handleRect.bottom = (int) (handleRect.bottom - scrollY);
	}

	/**
	 * True only in a handle drag that has moved more than 10 dp sideways.
	 */
	public final boolean isSwiping() {
		return touchX > Integer.MIN_VALUE && !atRest;
	}

	/**
	 * Returns true when the event belongs to the handle gesture.
	 */
	public final boolean onTouchEvent(MotionEvent event) {
		if (!visible) {
			reset();
			return false;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			if (note.isBusy()) {
				reset();
				return false;
			}
			// X is raw screen position, as are later moves via TouchUtils.getRawX, while the hit
			// test uses view X.
			int x = (int) event.getRawX(), y = (int) event.getY();
			dragConsumed = false;
			if (handleRect.contains((int) event.getX(), y)) {
				// Pointer index is taken from the action's index bits; for a first touch it is 0.
				pointerId = event.getPointerId((event.getAction() & 0xff00) >> 8);
				editor.gestureDetector.onTouch(event, true);
				atRest = true;
				touchX = x;
				downX = x;
				downY = y;
				// The main nested menu and a QuickLaunchPanel are set up at press, before any
				// movement.
				note.pageScrollFrame.showLayout(R.layout.nest_menu_layout, false, false, null, false);
				new QuickLaunchPanel(note);
				editor.invalidate();
				pressTime = System.currentTimeMillis();
				return true;
			}
		} else if (touchX > Integer.MIN_VALUE) {
			if (action == MotionEvent.ACTION_MOVE) {
				if (pointerId == -1)
					return true;
				int pi = event.findPointerIndex(pointerId);
				if (pi == -1)
					return true;
				int touchNowX = (int) TouchUtils.getRawX(event, pi);
				int touchNowY = (int) event.getY(pi);
				// With density 2, the finger must move 20 px sideways before the frame scrolls.
				if (Math.abs(touchNowX - touchX) > 10 * AppSettings.density) {
					atRest = false;
					int oldScrollX = note.pageScrollFrame.getScrollX();
					// A long swipe needs the main menu showing, over 180 ms since press and over
					// 170 dp inward from downX; the opener runs 100 ms later and the rest of the
					// gesture is swallowed.
					if (note.pageScrollFrame.getLayoutId() == R.layout.nest_menu_layout && System.currentTimeMillis() - pressTime > 180
							&& ((AppSettings.load(null).leftHand && touchNowX - downX < -170 * AppSettings.density) /* from right, swipe left */
							|| (!AppSettings.load(null).leftHand && touchNowX - downX > 170 * AppSettings.density) /* from left, swipe right */)) {
						// A long swipe opens the recent pages panel
						note.pageScrollFrame.postDelayed(new SideMenuOpener(this), 100);
						touchX = Integer.MIN_VALUE;
						dragConsumed = true;
						return true;
					} else {
						// The frame scroll moves against the finger: a 30 px move right lowers
						// scrollX by 30, then it is clamped between 5 dp and the menu width plus 5
						// dp, or the closed position.
						int scrollX = oldScrollX - (touchNowX - touchX); // Inverted
						touchX = touchNowX;
						if (AppSettings.load(null).leftHand) {
							int maxX = note.pageScrollFrame.getMenuWidth() + (int) (5 * AppSettings.density + .5f);
							if (scrollX < (int) (5 * AppSettings.density + .5f))
								scrollX = (int) (5 * AppSettings.density + .5f);
							else if (scrollX > maxX)
								scrollX = maxX;
						} else {
							int minX = note.pageScrollFrame.getClosedScrollX();
							if (scrollX < (int) (5 * AppSettings.density + .5f))
								scrollX = (int) (5 * AppSettings.density + .5f);
							else if (scrollX > minX)
								scrollX = minX;
						}
						note.pageScrollFrame.scrollTo(scrollX, 0);
					}
				} else if (atRest && Math.abs(touchNowY - downY) > 10 * AppSettings.density) {
					// A vertical move before any horizontal swipe cancels the handle drag
					reset();
					editor.invalidate();
					dragConsumed = true;
					return true;
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// Left-hand mode opens once scrollX passes 5 dp plus 20 dp (50 px at density 2);
				// otherwise it opens when 20 dp short of the closed position, and anything less
				// closes the frame.
				dragConsumed = false;
				touchX = Integer.MIN_VALUE;
				if (AppSettings.load(null).leftHand) {
					if (note.pageScrollFrame.getScrollX() > (int) (5 * AppSettings.density + .5f) + 20 * AppSettings.density) {
						openPage(150);
					} else {
						note.pageScrollFrame.closeMenu(true);
					}
				} else {
					if (note.pageScrollFrame.getScrollX() < note.pageScrollFrame.getClosedScrollX() - 20 * AppSettings.density) {
						openPage(150);
					} else {
						note.pageScrollFrame.closeMenu(true);
					}
				}
				editor.invalidate();
				note.pageScrollFrame.invalidate();
			}
			// Every event during a handle drag is consumed, including moves under the threshold.
			return true;
		} else if (dragConsumed) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				dragConsumed = false;
			return true;
		}
		return false;
	}

	/**
	 * atRest and dragConsumed are left as they are.
	 */
	public final void reset() {
		touchX = Integer.MIN_VALUE;
		pointerId = -1;
	}
}
