/*
 * A linear layout that paints the theme background colour itself and shows the standard arrow
 * pointer over its area. setWillNotDraw(false) in the constructor is what lets onDraw run for this
 * layout.
 */
package com.selrara.fiinote.browser;

import com.selrara.fiinote.storage.ThemeColors;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.widget.LinearLayout;

import com.selrara.fiinote.storage.AppSettings;

public class TopBarLayout extends LinearLayout {
  public TopBarLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWillNotDraw(false);
    setDrawingCacheEnabled(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    canvas.drawColor(ThemeColors.backgroundColor);
  }

  @Override
  public PointerIcon onResolvePointerIcon (MotionEvent event, int pointerIndex){
    return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_ARROW);
  }

}
