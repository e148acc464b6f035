/*
 * Draws the floating note button as a 52 dp square window and lets the user drag or tap it. lastX
 * and lastY hold the button centre in screen pixels; onDraw turns that into the window's top-left
 * lp.x/lp.y and pushes it with updateViewLayout, so drawing also moves the window. While no finger
 * is down, each onDraw reloads the centre from FloatPosition for the current orientation, so
 * dispatchTouchEvent must save a drag before it invalidates. attach must be called first; until
 * then onDraw does nothing.
 */
package com.selrara.fiinote.appnote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.selrara.fiinote.R;
import com.selrara.fiinote.util.PaintHolder;
import com.selrara.fiinote.util.DisplayUtil;

public class FloatView extends View {
	public FloatView(Context context, AttributeSet as) {
		super(context, as);
		setWillNotDraw(false);
		setDrawingCacheEnabled(false);
		icon = context.getResources().getDrawable(R.drawable.appnote);
	}

	private DisplayMetrics m;
	private Drawable icon;
	private WindowManager windowManager;
	private WindowManager.LayoutParams lp;

	/**
	 * MIN_VALUE in downRawX means no gesture is in progress; dx and dy hold the finger's offset
	 * from the down point.
	 */
	private int downRawX = Integer.MIN_VALUE, downRawY = Integer.MIN_VALUE, dx = Integer.MIN_VALUE, dy = Integer.MIN_VALUE;
	private boolean isDrag;
	private int lastX, lastY;

	public final void attach(WindowManager wm, WindowManager.LayoutParams lp) {
		windowManager = wm;
		this.lp = lp;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if(windowManager==null){
			return;
		}
		// The clamps keep the centre at least half the button (26 dp) inside the screen; at
		// density 2 on a 1080 px width, half is 52 px, so lastX is capped at 1028.
		if (downRawX == Integer.MIN_VALUE) {
			dx=0;
			dy=0;
			Context c = getContext();
			m = c.getResources().getDisplayMetrics();
			if (m.widthPixels > m.heightPixels) {
				lastX = FloatPosition.getLandX(c);
				lastY = FloatPosition.getLandY(c);
			} else {
				lastX = FloatPosition.getPortX(c);
				lastY = FloatPosition.getPortY(c);
			}
			if (lastX > m.widthPixels - DisplayUtil.density * 52 / 2) {
				lastX = (int) (m.widthPixels - DisplayUtil.density * 52 / 2);
			}
			if (lastY > m.heightPixels - DisplayUtil.density * 52 / 2) {
				lastY = (int) (m.heightPixels - DisplayUtil.density * 52 / 2);
			}
			// A negative stored coordinate falls back to a spot near the right edge at 61.8% of
			// the height, e.g. 976, 1186 on 1080×1920 at density 2.
			if (lastX < 0 || lastY < 0) {
				lastX = (int) (m.widthPixels - DisplayUtil.density * 52);
				lastY = (int) (m.heightPixels * 0.618f);
			}
			if (lastX < DisplayUtil.density * 52 / 2) {
				lastX = (int) (DisplayUtil.density * 52 / 2);
			}
			if (lastY < DisplayUtil.density * 52 / 2) {
				lastY = (int) (DisplayUtil.density * 52 / 2);
			}
		}
		// Centre minus half the size gives the window's top-left; during a drag the finger offset
		// is added so the window follows the finger.
		int nx = lastX - (int) (52 * DisplayUtil.density / 2);
		int ny = lastY - (int) (52 * DisplayUtil.density / 2);
		if (isDrag) {
			nx += dx;
			ny += dy;
		}
		// Updating only on change keeps plain redraws from triggering needless window layouts.
		if (lp.x != nx || lp.y != ny) {
			lp.x = nx;
			lp.y = ny;
			windowManager.updateViewLayout(this, lp);
		}
		// A 16 dp icon centred in the 52 dp view; at density 2 its bounds run from 36 to 68 px on
		// both axes.
		icon.setBounds((int) ((int) (52 * DisplayUtil.density / 2) - 16 * DisplayUtil.density / 2), (int) ((int) (52 * DisplayUtil.density / 2) - 16 * DisplayUtil.density / 2),
				(int) ((int) (52 * DisplayUtil.density / 2) + 16 * DisplayUtil.density / 2), (int) ((int) (52 * DisplayUtil.density / 2) + 16 * DisplayUtil.density / 2));
		icon.draw(canvas);
		// The ring shows only while a finger is down; its 24 dp radius plus half the 4 dp stroke
		// reaches 26 dp, the view's edge.
		if (downRawX != Integer.MIN_VALUE) {
			PaintHolder.strokePaint.setColor(0xffcc9d70);
			PaintHolder.strokePaint.setStrokeWidth(4 * DisplayUtil.density);
			canvas.drawCircle((int) (52 * DisplayUtil.density / 2), (int) (52 * DisplayUtil.density / 2), 24 * DisplayUtil.density, PaintHolder.strokePaint);
		}
	}

	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// Raw screen coordinates are used because the window moves during a drag, so view-relative
		// coordinates would shift under the finger.
		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();
		if (action == MotionEvent.ACTION_DOWN) {
			isDrag = false;
			downRawX = x;
			downRawY = y;
			dx=0;dy=0;
			this.invalidate();
			return true;
		}
		// Events arriving without a recorded down are not consumed.
		if (downRawX <= Integer.MIN_VALUE) {
			return false;
		}
		if (action == MotionEvent.ACTION_MOVE) {
			dx = x - downRawX;
			dy = y - downRawY;
			// Movement counts as a drag only past 10 dp on either axis (20 px at density 2);
			// smaller moves keep the gesture a tap and are consumed without redrawing.
			if (!isDrag && (Math.abs(dx) > 10 * DisplayUtil.density || Math.abs(dy) > 10 * DisplayUtil.density)) {
				isDrag = true;
			}
			if (!isDrag) {
				return true;
			}
		} else if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) { 
			return true;
		} else {
			// Ending the gesture folds the offset into the centre; once downRawX is reset, the
			// next onDraw reloads the saved position, so a cancelled drag springs back to the last
			// saved spot.
			downRawX = downRawY = Integer.MIN_VALUE;
			lastX += dx;
			lastY += dy;
			dx = dy = 0;
			if (action == MotionEvent.ACTION_UP) {
				// The orientation used is the one read at the last reload; a release without a
				// drag counts as a tap and calls FloatPosition.open.
				if (isDrag) {
					if (m.widthPixels > m.heightPixels) {
						FloatPosition.saveLandPosition(getContext(), lastX, lastY);
					} else {
						FloatPosition.savePortPosition(getContext(), lastX, lastY);
					}
				} else {
					FloatPosition.open(getContext());
				}
			}
		}
		this.invalidate();
		return true;
	}
}
