/*
 * Extends the drag-sort list so that a horizontal drag moves the browser's panels instead of the
 * list. A rightward drag pulls in the category panel; a leftward one scrolls the page frame. For
 * each gesture, dispatchTouchEvent decides whether the touch stays with the list (tracking) or
 * becomes a horizontal drag. Once it becomes a drag, the list is sent a cancel. On release, the
 * drag opens the panel, or slides the frame away and posts DelayedPathRunnable, or settles back.
 * Velocity is kept in the shared AppSettings.velocityTracker, which is created on demand and
 * recycled on each up or cancel.
 */
package com.selrara.fiinote.browser;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.selrara.fiinote.commonviews.DragSortListView;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

public class ScrollListView extends DragSortListView {

  /**
   * Last raw x used for frame scrolling; Integer.MIN_VALUE marks that no gesture is in progress.
   */
  private int lastX = Integer.MIN_VALUE;

  private final BrowserActivity activity;
  /**
   * True while the gesture still belongs to the list; false once it has become a horizontal drag.
   */
  private boolean tracking;

  private int downX;
  private int downY;
  /**
   * Set once a mostly vertical move passes touch slop, which keeps the gesture from turning
   * horizontal.
   */
  private boolean swipeStarted;
  /**
   * True while the category panel is being dragged in and its overlay is shown.
   */
  private boolean revealing;
  private boolean touchActive;
  private int pointerId;

  public ScrollListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.activity = (BrowserActivity) context;
  }

 
  /**
   * Until the next ACTION_DOWN, events go straight to the list with no panel handling.
   */
  public final void cancelTouch() {
    this.touchActive = ( false);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {

    final int action = ev.getAction();
    if (AppSettings.velocityTracker == null) {
      AppSettings.velocityTracker = VelocityTracker.obtain();
    }
    // the tracker gets coordinates relative to the scrolled page frame
    ev.offsetLocation(-activity.pageScrollFrame.getScrollX(), 0);
    AppSettings.velocityTracker.addMovement(ev);
    // Restores the original coordinates before the list sees the event.
    ev.offsetLocation(activity.pageScrollFrame.getScrollX(), 0);
    try {

      final int rawX = (int) ev.getRawX();
      final int rawY = (int) ev.getRawY();
      if (action == MotionEvent.ACTION_DOWN) {
        this.activity.pageScrollFrame.showLayout(0, false, false, null, false);
        lastX = downX = rawX;
        downY = rawY;
        tracking = true;
        swipeStarted = false;
        touchActive = true;
        revealing = false;
        // Pointer id of the first finger, used to read its velocity on release.
        pointerId = MotionEventCompat.getPointerId(ev, 0);
        return super.dispatchTouchEvent(ev);
      } else if (!touchActive) {
        return super.dispatchTouchEvent(ev);
      }
      // Without a recorded press, for example after an up or cancel, the event is consumed.
      if (lastX == Integer.MIN_VALUE) {
        return true;
      }
      if (action == MotionEvent.ACTION_MOVE) {
        // A move turns horizontal past touch slop when the horizontal distance is at least twice
        // the vertical. For example, dx 40 with dy 20 qualifies, but dy 21 does not.
        if (!swipeStarted && tracking
            && Math.abs(rawX - downX) > AppSettings.touchSlop
            && Math.abs(rawX - downX)*0.5f >= Math.abs(rawY - downY)
            ) {
          tracking = false;
        }
        
        
        if (!tracking) {
          if (rawX - downX > 0) {//rightshift
            
            activity.pageScrollFrame.abortScroll();
            if (!revealing) {
              revealing = true;
              activity.categoryPanel.prepare(activity.currentKey, true);
              activity.categoryPanel.overlay.setVisibility(View.VISIBLE);
            }
            int delta = rawX - downX;
            // The panel drag is clamped to the panel's width. With width 300 and a drag of 120,
            // the panel scrolls to 180 and the overlay alpha becomes 57.
            if (delta > activity.categoryPanel.panel.getWidth()) {
              delta = activity.categoryPanel.panel.getWidth();
            }
            activity.categoryPanel.panel.scrollTo(activity.categoryPanel.panel.getWidth() - delta, 0);
            activity.categoryPanel.overlay.setBackgroundColor(ViewUtils.withAlpha((int) ((float) delta
                / activity.categoryPanel.panel.getWidth() * 144), Color.BLACK));
          } else {//leftshift
            // A leftward drag scrolls the frame by the change since the last move, not since the
            // press.
            final int dscrollX = (int) (lastX - rawX);
            activity.pageScrollFrame.scrollBy(dscrollX, 0);
            lastX = rawX;
          }
          // The list gets a cancel so it drops its own press and scroll for this gesture.
          ev.setAction(MotionEvent.ACTION_CANCEL);
          super.dispatchTouchEvent(ev);
          return true;
        } else {
          // A clearly vertical move locks the gesture to the list; this mirrors the horizontal
          // test.
          if (!swipeStarted && Math.abs(rawY - downY) > AppSettings.touchSlop
              && Math.abs(rawX - downX)*0.5f < Math.abs(rawY - downY)
              ) {
            swipeStarted = true;
          }
        }
        return super.dispatchTouchEvent(ev);
      } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        lastX = Integer.MIN_VALUE;
       
        // A gesture that never turned horizontal is handled as a normal list touch.
        if (tracking) {
          return super.dispatchTouchEvent(ev);
        }

        // A leftward drag of more than 60dp animates the frame over 250 ms, by a distance built
        // from its width, resting scroll and 10dp. It then posts DelayedPathRunnable after 100 ms.
        if (rawX - downX < -60 * AppSettings.density) {
          int s1 = activity.pageScrollFrame.getScrollX();
          activity.pageScrollFrame.animateScroll(s1, (int) (activity.pageScrollFrame.getWidth() - s1
              + activity.pageScrollFrame.getRestingScrollX() + (5 * AppSettings.density) * 2), 250);
          activity.pageScrollFrame.postDelayed(new DelayedPathRunnable(activity), 100);
          lastX = Integer.MIN_VALUE;
        } else {
          if (rawX > downX && revealing) {
            VelocityTracker vt = AppSettings.velocityTracker;
            vt.computeCurrentVelocity(1000);
            // The panel opens if dragged past half its width, or past farSwipe while moving faster
            // than fastSwipe pixels per second. For example, with a 300 px panel, a 160 px drag
            // opens it at any speed.
            final int farSwipe = (int) (25 * AppSettings.densityBase);
            final int fastSwipe = (int) (400 * AppSettings.densityBase);
            int xVel = (int) VelocityTrackerCompat.getXVelocity(vt, pointerId);
            if (rawX - downX > activity.categoryPanel.panel.getWidth() / 2
                || (rawX - downX > farSwipe && xVel > fastSwipe)) {
              revealing = false;
              activity.categoryPanel.overlay.setVisibility(View.INVISIBLE);
              activity.categoryPanel.open(true);
              lastX = Integer.MIN_VALUE;
              return true;
            }
          }
          // A drag that fell short hides the panel again.
          if (revealing) {
            revealing = false;
            activity.categoryPanel.hide(true);
          }
          final int scrollX = activity.pageScrollFrame.getScrollX();
          // dx is the distance back to the resting scroll; scrollX 30 with a resting value of 0
          // gives dx -30.
          final int dx = activity.pageScrollFrame.getRestingScrollX() - scrollX;
          activity.pageScrollFrame.settleScroll(scrollX, dx);
        }
        return true;
      } else if (tracking) {
        return super.dispatchTouchEvent(ev);
      }
      return true;
    } finally {
      // Runs after every return, so the shared tracker is recycled and cleared at the end of each
      // gesture.
      if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
        if (AppSettings.velocityTracker != null) {
          AppSettings.velocityTracker.recycle();
          AppSettings.velocityTracker = null;
        }
      }
    }

  }


  

}
