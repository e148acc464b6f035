/*
 * Lets a touch take over a fling still in progress: a down event is claimed only while
 * `editor.mScroller` is running, and the fling is stopped. Moves past a 10dp threshold then scroll
 * the editor. The lift either flings at the measured vertical speed or springs back. Points go
 * into `AppSettings.emptyDocument`, which computes that speed, and `lastX` equal to
 * Integer.MIN_VALUE means no gesture is tracked.
 */
package com.selrara.fiinote.editor.core;

import android.view.MotionEvent;

import com.selrara.fiinote.storage.AppSettings;

/**
 * 觸摸滾動處理器。
 * 拖拽超過閾值後滾動編輯器，擡起時按速度慣性滑動或回彈。
 */
public final class ScrollTouchHandler {
    private final Editor editor;
    private int lastX = Integer.MIN_VALUE;
    private int lastY = Integer.MIN_VALUE;
    private boolean scrolled;

    public ScrollTouchHandler(Editor editor) {
        this.editor = editor;
    }

    public final boolean handleTouch(MotionEvent event) {
        int actionMasked = event.getAction();

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            if (editor.mScroller.isFinished()) {
                // With no fling running, the down event is not claimed and no tracking state is
                // set.
                return false;
            }
            editor.mScroller.abortAnimation();
            editor.flinging = true;
            scrolled = false;
            float x = event.getX();
            float y = event.getY();
            lastX = (int) x;
            lastY = (int) y;

            AppSettings.emptyDocument.clear();
            AppSettings.emptyDocument.addPoint(x, y, event.getEventTime());
            return true;
        }

        // Events after an unclaimed down, or after a lift, return false.
        if (lastX == Integer.MIN_VALUE)
            return false;

        if (actionMasked == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            float y = event.getY();

            AppSettings.emptyDocument.addPoint(x, y, event.getEventTime());

            if (scrolled || (Math.abs(y - lastY) > 10 * AppSettings.density
                    || Math.abs(x - lastX) > 10 * AppSettings.density)) {
                scrolled = true;
                // Deltas are divided by the zoom: a 40 px finger move at zoom 2 scrolls 20 units.
                // When `overScrollBy` returns true, the collected points are dropped.
                if (editor.overScrollBy((int) ((lastX - x) / editor.zoom),
                        (int) ((lastY - y) / editor.zoom)))
                    AppSettings.emptyDocument.clear();
                editor.touchController.onScroll(0, y - lastY);
                lastX = (int) x;
                lastY = (int) y;
            }
            return true;
        }

        if (actionMasked == MotionEvent.ACTION_CANCEL || actionMasked == MotionEvent.ACTION_UP) {
            editor.flinging = false;
            AppSettings.emptyDocument.computeVelocity(AppSettings.flingMaxVelocity);
            int velocity = AppSettings.emptyDocument.getVelocityY();
            // Speeds at or below `flingMinVelocity` spring back instead and move the cursor into
            // view. The fling gets the negated speed, since a finger moving down scrolls the
            // content up.
            if (Math.abs(velocity) > AppSettings.flingMinVelocity) {
                editor.fling(0, -velocity);
                editor.touchController.onScroll(velocity, 0);
            } else {
                editor.flingBack();
                editor.moveCursorToVisibleOffset();
            }
            editor.invalidate();
            lastX = Integer.MIN_VALUE;
            return true;
        }
        return true;
    }
}
