/*
 * A RelativeLayout that can paint a shadow strip near its bottom edge, picking one of two
 * drawables by whether the current note reports dark; setShadowVisible switches it and redraws.
 */
package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

public class ToolBarRelativeLayout extends RelativeLayout
{
    private Drawable darkShadow;
    private Drawable lightShadow;
    private boolean showShadow;

    public ToolBarRelativeLayout
    (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setDrawingCacheEnabled(false);
        // A ViewGroup skips onDraw unless this is cleared, and the shadow is painted there.
        setWillNotDraw(false);
        darkShadow = context.getResources().getDrawable(R.drawable.shadow_b);
        lightShadow = context.getResources().getDrawable(R.drawable.shadow_w);
    }

    public final void setShadowVisible(boolean visible)
    {
        showShadow = visible;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Nothing is drawn without a current note. The strip starts 10 density units above the
        // bottom and is 7 units tall, so height 100 at density 2 gives 80 to 94; children are
        // drawn afterwards and cover it.
        if (showShadow && AppSettings.currentNote != null)
        {
            int h = getHeight();
            int w = getWidth();
            float y = h - 10.0F * AppSettings.density;
            Drawable drawable = AppSettings.currentNote.isDark() ? darkShadow : lightShadow;
            drawable.setBounds(0, (int) y, w, (int) (y + 7.0F * AppSettings.density));
            drawable.draw(canvas);
        }
    }
}
