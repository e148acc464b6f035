/*
 * Replacement span that takes a fixed width and draws barCount equal grey vertical bars instead of
 * its text.
 */
package com.selrara.fiinote.editor.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public final class BarsSpan extends ReplacementSpan {

    public int barCount;
    public int width;

    public BarsSpan(int barCount, int width)
    {
        this.barCount = barCount;
        this.width = width;
    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
    {
        // The size is always width whatever the text, and fm is left unchanged, so the line height
        // comes from the surrounding text.
        return this.width;
    }

    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // dbot sits 6 dp below bottom minus descent, and dtop sits the ascent height plus 12 dp
        // above it, so each bar is -ascent + 12 dp tall.
        int dbot = (int)(bottom-fm.descent + 6*AppSettings.density);
        int dtop = (int)(dbot+fm.ascent - 12*AppSettings.density);
        ThemeColors.shapePaint.setColor(0xff999999);
        float sx = x + AppSettings.density/2;
        float spacing = 4*AppSettings.density;
        // At density 1 with width 41 and three bars, spacing is 4 and dw = (41 - 1 - 8) / 3 ≈
        // 10.67. Drawing starts half a dp in. With barCount 0, the float division gives a
        // non-finite dw, but the loop draws nothing.
        float dw = (this.width - AppSettings.density - spacing * (barCount-1))/barCount;
        for(int i=0;i<barCount;i++)
        {
            canvas.drawRect(sx, dtop, sx+dw, dbot, ThemeColors.shapePaint);
            sx += dw + spacing;
        }
    }
}
