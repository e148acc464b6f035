/*
 * Draws a frame behind its children and sends mouse and other generic motion to MotionRouter. The
 * fill contrasts with the theme background, white when that is black and black otherwise, and the
 * outline is then stroked in the background colour itself, both inset by half a dp on every side.
 */
package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.widget.LinearLayout;

import com.selrara.fiinote.editor.render.MotionRouter;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public class LmBgView extends LinearLayout {
    public LmBgView(Context context, AttributeSet attributes) {
        super(context, attributes);
        // A LinearLayout skips onDraw unless this flag is cleared, so without it no frame would
        // appear.
        this.setWillNotDraw(false);
        setDrawingCacheEnabled(false);
    }

    @Override
    public void onDraw (Canvas canvas)
    {
        ThemeColors.fillPaint.setColor(ThemeColors.backgroundColor==0xFF000000 ?0xFFFFFFFF:0xFF000000);
        canvas.drawRect(AppSettings.density*0.5f, AppSettings.density*0.5f, getWidth()-AppSettings.density*0.5f, getHeight()-AppSettings.density*0.5f, ThemeColors.fillPaint);
        ThemeColors.strokePaint.setColor( ThemeColors.backgroundColor);
        canvas.drawRect(AppSettings.density*0.5f, AppSettings.density*0.5f, getWidth()-AppSettings.density*0.5f, getHeight()-AppSettings.density*0.5f, ThemeColors.strokePaint);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Every generic motion event is consumed after routing, so none reaches the parent.
        MotionRouter.handleGenericMotion(this.getContext(),event);
        return true;
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        return PointerIcon.getSystemIcon(this.getContext(), PointerIcon.TYPE_ARROW);
    }

}
