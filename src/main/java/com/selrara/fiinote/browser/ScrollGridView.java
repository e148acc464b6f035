/*
 * Steals sideways finger drags from the grid and turns them into scrolling of the activity's
 * pageScrollFrame. It also chooses which side panel layout to show, whether to flick to a panel,
 * and whether to close, toggle or snap back the panel on release. ACTION_DOWN arms a gesture, and
 * later events pass through a small state machine held in the fields. Once a drag is treated as
 * horizontal, each move is sent to the grid as a cancel so the grid drops its own handling.
 */
package com.selrara.fiinote.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.DragSortGridView;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.leftmenu.QuickLaunchPanel;
import com.selrara.fiinote.leftmenu.RecentPagesPanel;

/**
 * Grid that takes over horizontal swipes to drag the activity's pageScrollFrame. Taps and vertical drags
 * still go to the grid.
 */
public class ScrollGridView extends DragSortGridView {
	final BrowserActivity activity;
	/**
	 * Integer.MIN_VALUE marks a gesture as already used up; until the next ACTION_DOWN, the
	 * remaining events are consumed without effect.
	 */
	private int lastRawX = Integer.MIN_VALUE;
	private int downX, downY;
	private long downTime;
	/**
	 * tracking means the grid still owns the gesture; verticalMoved locks that in once the finger
	 * has moved far enough vertically.
	 */
	private boolean tracking, verticalMoved;
	private boolean gestureActive;
	
	public ScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = (BrowserActivity) context;
	}

	/**
	 * After this call, events go straight to the grid until the next ACTION_DOWN re-arms the
	 * gesture.
	 */
	public final void resetPositions() {
		gestureActive = false;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int intX = (int) event.getRawX();
		final int intY = (int) event.getRawY();

		switch (event.getAction()) {
		default:
			if (!gestureActive) {
				return super.dispatchTouchEvent(event);
			}
			
			if (lastRawX == Integer.MIN_VALUE) {
				return true;
			}

			if (event.getAction() != MotionEvent.ACTION_MOVE) {
				
				// On release or cancel the gesture is ended first, so that no later event can act
				// on it.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					lastRawX = Integer.MIN_VALUE;
					
					if (tracking) {
						return super.dispatchTouchEvent(event);
					} else {
						// Release after a horizontal drag: either close the panel once it is more
						// than 20 dp away from its closed offset, or toggle the menu after a swipe
						// longer than 100 dp toward the panel, or else animate back to the closed
						// offset.
						int scrollX = activity.pageScrollFrame.getScrollX();
						int dx = intX-downX;
						if (AppSettings.load(null).rtl) {
							if (scrollX > (int) (AppSettings.density*5) + 20*AppSettings.density) {
								activity.pageScrollFrame.closeMenu(true);
								activity.pageScrollFrame.invalidate();
								return true;
							} else if (dx > 100*AppSettings.density) {
								activity.toggleMenu(null);
								activity.pageScrollFrame.invalidate();
								return true;						
							}
						} else {
							if (scrollX <  activity.pageScrollFrame.getClosedScrollX()-20*AppSettings.density) {
								activity.pageScrollFrame.closeMenu(true);
								activity.pageScrollFrame.invalidate();
								return true;
							} else if (dx < -100*AppSettings.density) {
								activity.toggleMenu(null);
								activity.pageScrollFrame.invalidate();
								return true;
							}
						}
					
						
						int finalScrollX = activity.pageScrollFrame.getScrollX();
						// The snap-back animates from the current offset by the gap to the closed
						// offset; for example, scrollX 520 and a closed offset of 600 give a delta
						// of 80.
						int delta = activity.pageScrollFrame.getClosedScrollX()- finalScrollX;
						activity.pageScrollFrame.scroller.startScroll(finalScrollX,0,delta,0);
						activity.pageScrollFrame.invalidate();
						
						return true;
					}
				} else {
					if (!tracking) {
						return true;
					} else {
						return super.dispatchTouchEvent(event);
					}
				}
			}

			// Until a vertical move is detected, horizontal drift beyond 66 dp from the down point
			// hands the gesture over to sideways scrolling.
			if (!verticalMoved) {
				if (tracking && Math.abs(intX - downX) > 66*AppSettings.density) {
					tracking = false;
				}
			}

			if (tracking) {
				if (!verticalMoved) {
					if (Math.abs(intY - downY) > 33*AppSettings.density) {
						verticalMoved = true;
					}
				}
				return super.dispatchTouchEvent(event);
			} else {
				int scroll;

				// While the recent list is visible the recent-pages panel is used; otherwise the
				// quick-launch panel is used. Each panel is created only when its layout is not
				// already showing.
				if (activity.recentList.getVisibility() == View.VISIBLE) {
					if (activity.pageScrollFrame.getLayoutId() != R.layout.nest_menu_recent_layout) {
						activity.pageScrollFrame.showLayout(R.layout.nest_menu_recent_layout, false, false, null, false);
						new RecentPagesPanel(activity,false);
					}
					scroll = activity.pageScrollFrame.getScrollX();
					
					if (AppSettings.load(null).rtl) {
						if (scroll > (int) (AppSettings.density*5) + 20*AppSettings.density) {
							activity.pageScrollFrame.closeMenu(true);
							activity.pageScrollFrame.invalidate();
							lastRawX = Integer.MIN_VALUE;
							return true;
						}
					} else {
						if (scroll < activity.pageScrollFrame.getClosedScrollX()-20*AppSettings.density) {
							activity.pageScrollFrame.closeMenu(true);
							activity.pageScrollFrame.invalidate();
							lastRawX = Integer.MIN_VALUE;
							return true;
						}						
					}
				} else {
					if (activity.pageScrollFrame.getLayoutId() != R.layout.nest_menu_layout) {
						activity.pageScrollFrame.showLayout(R.layout.nest_menu_layout, false, false, null, false);
						new QuickLaunchPanel(activity);
					}
					// A flick: more than 180 ms after touch-down and over 170 dp toward the panel
					// (rightward, or leftward when rtl), while quick launch is showing. It runs
					// ScrollRunnable after 100 ms and ends the gesture.
					if (activity.pageScrollFrame.getLayoutId() == R.layout.nest_menu_layout && System.currentTimeMillis() - downTime > 180
							&& ((AppSettings.load(null).rtl && intX - downX < -170*AppSettings.density)
									|| (!AppSettings.load(null).rtl && intX - downX > (170)*AppSettings.density)
									)) {
						activity.pageScrollFrame.postDelayed(new ScrollRunnable(this), 100);
	    				lastRawX = Integer.MIN_VALUE;
						return true;
					}
					scroll = activity.pageScrollFrame.getScrollX();
				}
	
				// The frame follows the finger by the movement since the last event; a finger
				// moving 30 px right at scroll 600 asks for 570.
				int delta = intX - lastRawX;
				int desiredX = scroll - delta;
	
				int dx = intX - downX;
	
				if (AppSettings.load(null).rtl) {
					if (dx < 0) {
						int maxScroll = activity.pageScrollFrame.getMenuWidth()
								+ (int) (AppSettings.density * 5 * 2);
						if (desiredX < (int) (AppSettings.density * 5)) {
							desiredX = (int) (AppSettings.density * 5);
						} else if (desiredX > maxScroll) {
							final int delta1 = maxScroll - desiredX;
							desiredX += delta1;
						}
					}
				} else {
					// When the finger is right of the down point, the target is held between 0 and
					// the closed offset; the rtl branch holds it between 5 dp and the menu width
					// plus 10 dp.
					if (dx > 0) {
						int maxScroll = activity.pageScrollFrame.getClosedScrollX();
						if (desiredX < 0) {
							desiredX = 0;
						} else if (desiredX > maxScroll) {
							final int delta1 = maxScroll - desiredX;
							desiredX += delta1;
						}
					}
				}
	
				activity.pageScrollFrame.scrollTo(desiredX, 0);
				lastRawX = intX;
				// The event is passed to the grid as a cancel so that it drops any press or drag
				// it started, while this view keeps the whole move.
				event.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(event);
				return true;
			}
		case MotionEvent.ACTION_DOWN:
			// Every new touch re-arms the gesture: the grid owns it (tracking) until a sideways
			// drift takes it over, and its start time and point feed the flick and release tests.
			downTime = System.currentTimeMillis();
			lastRawX = intX;
			downX = intX;
			downY = intY;
			tracking = true;
			verticalMoved = false;
			gestureActive = true;
			return super.dispatchTouchEvent(event);
		}
	}
}
