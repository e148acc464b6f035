/*
 * Turns raw touch events into editor scrolling for the viewer. A down event measures how far each
 * axis can scroll, notes the edges already reached and starts a velocity sample. Moves decide
 * whether a drag has begun and scroll by the finger delta, or open the panel instead. Up or cancel
 * treats the gesture as a tap or flings with the sampled velocity. lastX doubles as the gesture
 * flag: while it holds Integer.MIN_VALUE, moves and releases are ignored.
 */
package com.selrara.fiinote.editor.core;

import android.text.Layout;
import android.view.MotionEvent;

import com.selrara.fiinote.editor.FiiNoteViewer;
import com.selrara.fiinote.model.TextBoxState;
import com.selrara.fiinote.storage.AppSettings;

public final class TouchScroller {
   private final FiiNoteViewer viewer;
   private final Editor editor;
   private int lastX = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE, startX, startY;
   private boolean scrolling, atLeftEdge, atRightEdge, atTopEdge, tapCandidate = true;

   public TouchScroller(FiiNoteViewer n, Editor et) {
      viewer = n;
      editor = et;
   }

   public final void onTouchEvent(MotionEvent e) {
      int x = (int) e.getRawX(), y = (int) e.getRawY();

      switch (e.getAction()) {
         case MotionEvent.ACTION_DOWN: {
            int scrollX, scrollY;

            // Tracking starts only when the find panel is hidden and the scroll controller is
            // enabled or unable to scroll; otherwise the touch closes the panel or cancels the
            // running scroll, and lastX keeps the sentinel.
            if (!viewer.findPanel.isShowing() && (viewer.editor.scrollController.enabled || !viewer.editor.scrollController.canScroll())) {
               scrollX = editor.getScrollX();

               // mode 0 is plain text, which scrolls with the view's own range
               if (viewer != null && viewer.currentMode != 0) {
                  if (AppSettings.currentNote == null || AppSettings.currentNote.layer.frames.count == 0 && (AppSettings.load(viewer).showPdfRefline || AppSettings.currentNote.layer.count == 0)) {
                     // Here scrollY holds the horizontal scroll limit: content width, at least
                     // fontLevel, minus the visible extent, never below zero; content 1500 wide in
                     // a 1000 extent gives 500.
                     scrollY = Math.max((int) Math.max(editor.drawer.getContentWidth(), viewer.fontLevel), editor.computeHorizontalScrollExtent()) - editor.computeHorizontalScrollExtent();
                  } else {
                     scrollY = Math.max(viewer.fontLevel, editor.computeHorizontalScrollExtent()) - editor.computeHorizontalScrollExtent();
                  }
               } else {
                  scrollY = editor.getHorizontalScrollRange() - editor.computeHorizontalScrollExtent();
               }

               // Raising the limit to the current scrollX makes a view scrolled beyond the
               // computed range count as being at its right edge.
               scrollY = Math.max(scrollX, scrollY);

               int oldY = editor.getScrollY();

               int h;

               if (viewer != null && viewer.currentMode != 0) {
                  if (AppSettings.currentNote != null && AppSettings.currentNote.layer.frames.count != 0) {
                     h = Math.max(editor.computeVerticalScrollExtent(), (int) editor.drawer.getContentHeight());
                  } else {
                     Layout l = editor.getLayout();

                     if (AppSettings.currentNote != null && AppSettings.currentNote.layoutMode != AppSettings.currentNote.defaultMode && !AppSettings.currentNote.fixedWidth) {
                        h = Math.max(l == null ? 0 : l.getHeight(), editor.computeVerticalScrollExtent());
                     } else {
                        h = Math.max((int) Math.max(editor.drawer.getContentHeight(), l == null ? 0 : l.getHeight()), editor.computeVerticalScrollExtent());
                     }
                  }
               } else {
                  h = editor.getVerticalScrollRange();
               }

               h = Math.max(oldY, h - editor.computeVerticalScrollExtent());

               tapCandidate = true;
               scrolling = atLeftEdge = atRightEdge = atTopEdge = false;

               // Edge flags are set only when either axis can scroll; with nothing to scroll they
               // stay false, so any horizontal drag past the slop starts scrolling. Being within 2
               // pixels of the limit counts as at the edge.
               if (h > 0 || scrollY > 0) {
                  editor.flinging = true;
                  if (editor.getScrollX() <= 0) {
                     atLeftEdge = true;
                  }
                  if (editor.getScrollX() >= scrollY - 2) {
                     atRightEdge = true;
                  }
               }

               lastX = startX = x;
               lastY = startY = y;
               // emptyDocument collects the gesture's points for the velocity computed on release
               // and restarts at each down.
               AppSettings.emptyDocument.clear();
               AppSettings.emptyDocument.addPoint(x, y, e.getEventTime());

               // atTopEdge is set only in mode 6 with a non-scrolling controller and scrollY
               // within 2 pixels of its limit, and it enables the panel gesture below.
               if (viewer.currentMode == 6 && !editor.scrollController.canScroll()) {
                  if (editor.getScrollY() >= h - 2) {
                     atTopEdge = true;
                  }
               }
            } else {
               if (viewer.findPanel.isShowing()) {
                  viewer.findPanel.close(true);
               } else {
                  viewer.editor.scrollController.cancelScroll();
               }
               lastX = Integer.MIN_VALUE;
            }
            break;
         }
         case MotionEvent.ACTION_MOVE:
            if (lastX != Integer.MIN_VALUE) {
               if (tapCandidate && (Math.abs(x - startX) > AppSettings.touchSlop || Math.abs(y - startY) > AppSettings.touchSlop)) {
                  tapCandidate = false;
               }

               if (!scrolling) {
                  // A horizontal drag starts on rightward motion unless at the left edge, or on
                  // leftward motion unless at the right edge. A vertical drag needs the vertical
                  // offset above half the horizontal one, e.g. dy 30 with dx 40, plus downward
                  // motion past the slop or upward motion when not atTopEdge.
                  if (!atLeftEdge && x > startX + AppSettings.touchSlop || !atRightEdge && x < startX - AppSettings.touchSlop) {
                     scrolling = true;
                     atTopEdge = false;
                     tapCandidate = false;
                  } else if (Math.abs(y - startY) > Math.abs(x - startX) * 0.5f && (y - startY > AppSettings.touchSlop || !atTopEdge && y - startY < -AppSettings.touchSlop)) {
                     scrolling = true;
                     atTopEdge = false;
                     tapCandidate = false;
                  }
               }

               // At atTopEdge, upward moves are neither sampled nor scrolled, which leaves them to
               // the panel check below.
               if (!atTopEdge || y > startY) {
                  AppSettings.emptyDocument.addPoint(x, y, e.getEventTime());

                  if (!tapCandidate) {
                     // Finger deltas are divided by zoom to give content units, so at zoom 2 a 100
                     // pixel drag scrolls 50. Horizontal motion is dropped until scrolling is set,
                     // and also while both edge flags are true.
                     int scrollX = scrolling && (!atLeftEdge || !atRightEdge) ? (int) ((lastX - x) / editor.zoom) : 0;
                     int scrollY = (int) ((lastY - y) / editor.zoom);
                     // When overScrollBy reports true, earlier samples are dropped and the release
                     // velocity comes only from later points.
                     if (editor.overScrollBy(scrollX, scrollY)) {
                        AppSettings.emptyDocument.clear();
                     }
                     editor.touchController.onScroll(0, y - lastY);
                  }
               }

               lastY = y;
               lastX = x;

               // an upward drag at the end of the page opens the panel instead of scrolling
               if (!tapCandidate && !scrolling && atTopEdge && (startY - y) >= Math.abs(x - startX) && y < startY - 30 * AppSettings.density) {
                  // The trigger needs an upward move at least as long as the sideways one and over
                  // 30 dp, which is 60 pixels at density 2; resetting lastX ends tracking for the
                  // rest of the gesture.
                  tapCandidate = true;
                  editor.flinging = false;
                  lastX = Integer.MIN_VALUE;
                  editor.scrollController.openPanel();
               }
            }
            break;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            if (lastX != Integer.MIN_VALUE) {
               editor.flinging = false;
               lastX = Integer.MIN_VALUE;
               if (tapCandidate) {
                  // A tap snaps back when the mode is not 0 and singleTouchScroll is off, so the
                  // branch below is reached only in mode 6 with singleTouchScroll on.
                  if (viewer.currentMode != 0 && !AppSettings.load(viewer).singleTouchScroll) {
                     if (!editor.downSelectionActive && (AppSettings.currentNote == null || AppSettings.currentNote.layer.frames.count != 0)) {
                        editor.scrollController.snapBack();
                     }
                  } else if (viewer.currentMode == 6 && !editor.downSelectionActive && AppSettings.currentNote != null) {
                     float scale = AppSettings.currentNote.getScale(viewer.fontLevel);
                     // The tap is mapped into document units by subtracting a 14 dp inset,
                     // dividing by zoom, subtracting the scaled left margin, adding scroll and
                     // then dividing by scale; x 228 at density 2, zoom 1, scale 1, margin 10 and
                     // scrollX 0 gives 180.
                     int docX = (int) ((e.getX() - 14 * AppSettings.density) / editor.zoom - AppSettings.currentNote.getLeftMargin() * scale * AppSettings.density + editor.getScrollX()),
                             docY = (int) ((e.getY() - 0 * AppSettings.density) / editor.zoom + editor.getScrollY() + AppSettings.currentNote.getTopOffset() * scale);
                     TextBoxState box = AppSettings.currentNote.layer.frames.boxAt(docX / scale, docY / scale);
                     if (box != null) {
                        // A frame that is already visible is centred, otherwise it is scrolled
                        // into view, both with a duration of 1000.
                        if (editor.scrollController.isVisible(box.bounds, scale)) {
                           editor.scrollController.scrollToCenter(box.bounds.centerX(), box.bounds.centerY(), scale, 1000);
                        } else {
                           editor.scrollController.scrollToRect(box.bounds, scale, 1000);
                        }
                     }
                  }
               } else {
                  // Velocities are negated because content scrolls against finger direction. Only
                  // a release faster than flingMinVelocity on either axis flings; slower ones call
                  // flingBack.
                  AppSettings.emptyDocument.computeVelocity(AppSettings.flingMaxVelocity);
                  int vY = AppSettings.emptyDocument.getVelocityY();
                  // Horizontal velocity counts only after the drag was accepted as scrolling.
                  int vX = scrolling ? AppSettings.emptyDocument.getVelocityX() : 0;
                  if (Math.abs(vX) > AppSettings.flingMinVelocity || Math.abs(vY) > AppSettings.flingMinVelocity) {
                     editor.fling(-vX, -vY);
                     if (Math.abs(vY) > AppSettings.flingMinVelocity) {
                        editor.touchController.onScroll(vY, 0);
                     }
                  } else {
                     editor.flingBack();
                  }
                  editor.invalidate();
               }
            }
            break;
      }
   }
}
