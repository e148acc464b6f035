/*
 * Paints a strip behind its children as a row of 38dp cells. It fills a translucent band, light
 * when the text color is black and dark otherwise, then draws a vertical separator between each
 * pair of cells and an outline blended from the text and separator colors. bindScrollView must run
 * before the first draw with two or more children, because onDraw borrows the scroll view's
 * separatorPaint. bindScrollView also registers this layout as that view's menuPanel. Nothing is
 * drawn without a current note or with fewer than two children.
 */
package com.selrara.fiinote.editor.topmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.PointerIcon;
import android.widget.LinearLayout;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public class Menu2 extends LinearLayout {
    private MenuScrollView scrollView;
    private FiiNote activity;
    
    public Menu2(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (FiiNote) context;
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);
    }
    public final void bindScrollView() {
        scrollView = activity.topMenuController.menuGroup;
        scrollView.menuPanel = this;
    }
    @Override
    public void onDraw(Canvas canvas) {
        int count = getChildCount();
        if (count > 1 && AppSettings.currentNote != null) {
            // Themes with flag 1 use the separator color unchanged; all others pass it through
            // resolveColor.
            int sprC=AppSettings.currentNote.hasFlag(1)?ThemeColors.separatorColor: AppSettings.currentNote.resolveColor(ThemeColors.separatorColor);
            int iw = (int) (38 * AppSettings.density);
            int width = getWidth();
            int height = getHeight();
            int left = 0;
            int top = (height - iw) / 2;
            ThemeColors.fillPaint.setColor(ThemeColors.textColor == Color.BLACK ? 0xf0f1f1f1 : 0xf0333333);
            canvas.drawRect(left, top, left + width - AppSettings.density, top + iw, ThemeColors.fillPaint);

            scrollView.separatorPaint.setColor(sprC);
            // Line a sits a*38dp from the left; at density 2 with three children, lines fall at 76
            // and 152px, splitting the strip into 76px cells.
            for (int a = 1; a < count; a++) {
                canvas.drawLine(left + iw * a, top, left + iw * a, top + iw, scrollView.separatorPaint);

            }
            scrollView.separatorPaint.setColor(MenuScrollView.blendColors(ThemeColors.textColor, sprC));
            canvas.drawRect(left + AppSettings.density / 2, top, left + width - AppSettings.density / 2, top + iw, scrollView.separatorPaint);
        }
        // Children are drawn later in dispatchDraw, so the strip painted above stays beneath them.
        super.onDraw(canvas);
    }
    @Override
    public android.view.PointerIcon onResolvePointerIcon(android.view.MotionEvent event, int pointerIndex) {
        return PointerIcon.getSystemIcon(getContext(),PointerIcon.TYPE_ARROW);
    }
}
