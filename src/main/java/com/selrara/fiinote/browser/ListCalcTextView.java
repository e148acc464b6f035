/*
 * Maps touches on a TextView to the clickable span under the finger, and fires that span's click
 * on release; other touches go to TextView as usual. getOffsetForPoint turns a touch point into a
 * character offset, returning -1 when the point is outside the drawn text of a line. onTouchEvent
 * remembers the span pressed on ACTION_DOWN in pressedSpan. It clicks that span only if ACTION_UP
 * lands on the same span.
 */
package com.selrara.fiinote.browser;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/*
 * This class is a extension of TextView to identify click in hyperlink.
 */

public class ListCalcTextView extends TextView {

  /**
   * Span under the finger at ACTION_DOWN; cleared once a touch lands off every clickable span.
   */
  private ClickableSpan pressedSpan;

  public ListCalcTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private int getOffsetForPoint(Layout layout, int x, int y) {
    if (layout != null) {
      // Converts view coordinates to layout coordinates by removing padding and adding the scroll
      // offset.
      x = x - getTotalPaddingLeft();
      y = y - getTotalPaddingTop();
      x = x + getScrollX();
      y = y + getScrollY();
      if (x < 0) return -1;
      int line = layout.getLineForVertical(y);
      int h = getLineHeight();
      // A touch below the last line's height counts as a miss, because getLineForVertical clamps
      // any lower y to the last line.
      if (line == (layout.getLineCount() - 1) && (h + layout.getLineTop(line) < y)) {
        return -1;
      }

      int dir = layout.getParagraphDirection(line);
      Layout.Alignment align = layout.getParagraphAlignment(line);
      try {

      float left, right;
      // left and right bound the drawn text of the line, which depends on alignment and paragraph
      // direction (-1 is right-to-left).
      if (align == Layout.Alignment.ALIGN_NORMAL) {
        if (dir == -1) {
          left = layout.getParagraphRight(line) - layout.getLineWidth(line);
          right = layout.getWidth();
        } else {
          left = 0;
          right = layout.getParagraphLeft(line) + layout.getLineWidth(line);
        }
      } else if (align == Layout.Alignment.ALIGN_OPPOSITE) {
        if (dir == -1) {
          left = 0;
          right = layout.getLineWidth(line);
        } else {
          left = layout.getWidth() - layout.getLineWidth(line);
          right = layout.getWidth();
        }
      } else {
        int paragraphLeft = layout.getParagraphLeft(line);
        int paragraphRight = layout.getParagraphRight(line);
        // Centred case, with the line width rounded down to even. For example, a paragraph
        // spanning 0..300 with line width 101 gives m=100, left=100 and right=200.
        int m = ((int) layout.getLineWidth(line)) & ~1;
        left = (paragraphRight - paragraphLeft - m) / 2 + paragraphLeft;
        right = paragraphRight - (paragraphRight - paragraphLeft - m) / 2;
      }

      // Taps in blank space beside a short line return -1 instead of snapping to the nearest
      // offset.
      if (x < left || x > right) return -1;
      return layout.getOffsetForHorizontal(line, x);

      }
      catch ( Exception e){
    
      }
    }
    return -1;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (getText() !=null && getText() instanceof Spannable) {
      Spannable buffer = (Spannable) getText();
      Layout layout = getLayout();
      if (layout != null) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int off = getOffsetForPoint(layout, x, y);
        if (off != -1) {
          ClickableSpan[] clickables = buffer.getSpans(off, off, ClickableSpan.class);
          if (clickables.length > 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
              // With overlapping spans, the last one returned is used here and again on release.
              pressedSpan = clickables[clickables.length - 1];
              Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan), buffer.getSpanEnd(pressedSpan));
              return super.onTouchEvent(event);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
              if (pressedSpan == clickables[clickables.length -1]){
                final boolean r;
                // The release is passed to TextView as a cancel, and the span's click is then
                // fired directly.
                event.setAction(MotionEvent.ACTION_CANCEL);
                r=super.onTouchEvent(event);
                // Collapses the span highlight to a caret at the touch offset.
                Selection.setSelection(buffer, off);
                clickables[clickables.length - 1].onClick(this);
                invalidate();
                return r;
              } else {
                return super.onTouchEvent(event);
              }
            } else {
              return super.onTouchEvent(event);
            }
          }
        }
        // Reached when the touch is off every clickable span; drops the highlight left by the
        // press.
        if (pressedSpan != null) {
          Selection.setSelection(buffer, Selection.getSelectionStart(buffer));
          invalidate();
          pressedSpan = null;
        }
      }
    }
    
    return super.onTouchEvent(event);
  }
}
